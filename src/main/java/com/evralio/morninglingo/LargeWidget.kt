package com.evralio.morninglingo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

// Larger home-screen widget; shares Widget's update logic with the large layout.
class LargeWidget : AppWidgetProvider() {
    /**
     * Same update path as Widget, except that large = true is passed.
     */
    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) =
        Widget.update(c, mgr, ids, large = true)
}
