/*
 * Handles home-screen widget updates by passing the context, manager and widget ids to
 * Widget.update with false.
 */
package com.evralio.morninglingo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * The small home-screen widget.
 */
class SmallWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) {
        Widget.update(c, mgr, ids, false)
    }
}
