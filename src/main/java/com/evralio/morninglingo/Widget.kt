/*
 * Draws the home-screen widgets from saved settings. refresh finds the installed small and large
 * widget instances and calls update once for each size that has any. update shows the next alarm
 * time with a today-or-tomorrow note and the mode glyph, or an off state. The large layout also
 * gets a greeting and the learned-word total. Every instance gets a tap that opens MainActivity.
 */
package com.evralio.morninglingo

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Locale

object Widget {
    fun refresh(c: Context) {
        val mgr = AppWidgetManager.getInstance(c) ?: return
        val smallIds = mgr.getAppWidgetIds(ComponentName(c, SmallWidget::class.java))
        val largeIds = mgr.getAppWidgetIds(ComponentName(c, LargeWidget::class.java))
        if (smallIds.isNotEmpty()) update(c, mgr, smallIds, large = false)
        if (largeIds.isNotEmpty()) update(c, mgr, largeIds, large = true)
    }

    fun update(c: Context, mgr: AppWidgetManager, ids: IntArray, large: Boolean) {
        I18n.init(c)
        val s = Prefs.load(c)
        val views = RemoteViews(c.packageName, if (large) R.layout.widget_large else R.layout.widget_small)

        if (s.enabled) {
            val cal = Calendar.getInstance().apply {
                // The trigger time comes from the saved settings and the current time.
                timeInMillis = AlarmScheduler.nextTrigger(s, System.currentTimeMillis())
            }
            // Locale.US keeps the digits ASCII, and HOUR_OF_DAY gives 24-hour time, so 7:05 PM
            // shows as 19:05.
            views.setTextViewText(R.id.widget_time,
                String.format(Locale.US, "%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
            val today = Calendar.getInstance()
            // Only the day of year is compared, so a trigger on any other day gets the tomorrow
            // text.
            val day = if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                t("오늘", "Today") else t("내일", "Tomorrow")
            views.setTextViewText(R.id.widget_sub, "$day · ${modeGlyph(s.mode)}")
        } else {
            views.setTextViewText(R.id.widget_time, "--:--")
            views.setTextViewText(R.id.widget_sub, t("알람 꺼짐", "Alarm off"))
        }

        if (large) {
            views.setTextViewText(R.id.widget_greeting, Greeting.line(s.userName))
            val total = WordLog.total(WordLog.load(c))
            views.setTextViewText(R.id.widget_extra, t("배운 단어 ${total}개", "$total words learned"))
        }

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val open = PendingIntent.getActivity(c, 30, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_root, open)
        // One RemoteViews is pushed to every id, so all instances of a size look the same.
        ids.forEach { mgr.updateAppWidget(it, views) }
    }

    /**
     * Any mode other than the three listed shows the newspaper glyph.
     */
    private fun modeGlyph(mode: String): String = when (mode) {
        "meditation" -> "🌊"
        "music" -> "🎵"
        "words" -> "🔤"
        else -> "🗞️"
    }
}
