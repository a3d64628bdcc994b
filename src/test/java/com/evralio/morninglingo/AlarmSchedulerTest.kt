/*
 * Robolectric tests of AlarmScheduler. They cover the next trigger time from weekday, weekend and
 * per-day times, the scheduled alarm starting AlarmService, snooze and review alarms, and the
 * texts of the large widget. Before each test, the base settings are saved with English app text:
 * alarm on, 7:00 on weekdays and 9:30 at weekends. The shadow AlarmManager exposes the next
 * scheduled alarm. The tests send its PendingIntent and idle the main looper so the work it starts
 * runs before the checks.
 */
package com.evralio.morninglingo

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    /**
     * Re-read on each use, so it always shows the current shadow state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * By position: weekday 7:00, weekend 9:30, news mode, enabled, study language en, no feed URL,
     * only the core topic, default level.
     */
    private val base = Settings(7, 0, 9, 30, "news", true, "en", "", setOf("core"), Level.DEFAULT)

    /**
     * Saving base here means every test starts with the alarm enabled. Later Prefs.save calls
     * within a test replace these settings.
     */
    @Before fun english() = Prefs.save(app, base.copy(appLanguage = "en"))

    /** 2026-12-[day] at [hour]:[minute]; the 9th is a Wednesday. */
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }.timeInMillis

    /**
     * at() clears the calendar first, so seconds and milliseconds are zero and times compare
     * exactly. Day 9 is a Wednesday. At 6:00 the alarm is 7:00 the same day. At exactly 7:00 it
     * moves to Thursday, so a time equal to now is not reused. Friday 8:00 skips to Saturday at
     * the weekend time of 9:30. Sunday 10:00 goes to Monday 7:00.
     */
    @Test fun nextTriggerByDayAndTime() {
        assertEquals(at(9, 7), AlarmScheduler.nextTrigger(base, at(9, 6)))
        assertEquals(at(10, 7), AlarmScheduler.nextTrigger(base, at(9, 7)))
        assertEquals(at(12, 9, 30), AlarmScheduler.nextTrigger(base, at(11, 8)))
        assertEquals(at(14, 7), AlarmScheduler.nextTrigger(base, at(13, 10)))
        // The Thursday entry is 6*60+15 = 375 minutes. From Wednesday 8:00 the next alarm is
        // Thursday 6:15 rather than the weekday 7:00.
        val thursdayEarly = base.copy(dayTimes = Schedule.encodeTimes(mapOf(Calendar.THURSDAY to 6 * 60 + 15)))
        assertEquals(at(10, 6, 15), AlarmScheduler.nextTrigger(thursdayEarly, at(9, 8)))
    }

    /**
     * The PendingIntent that schedule registers must start AlarmService. Rescheduling with the
     * alarm disabled must leave no alarm pending.
     */
    @Test fun scheduledAlarmStartsTheServiceAndOffCancels() {
        AlarmScheduler.schedule(app)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmScheduler.nextTrigger(base, System.currentTimeMillis()), alarm.triggerAtTime)
        alarm.operation!!.send()
        idle()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Prefs.save(app, base.copy(enabled = false))
        AlarmScheduler.schedule(app)
        assertNull(alarms.nextScheduledAlarm)
    }

    /**
     * Five minutes is 300,000 ms. The extra second allows for time that passes between reading now
     * and scheduling.
     */
    @Test fun snoozeRingsInFiveMinutes() {
        val now = System.currentTimeMillis()
        AlarmScheduler.snooze(app)
        assertTrue(alarms.nextScheduledAlarm!!.triggerAtTime - now in 300_000L..301_000L)
    }

    /**
     * A delay of 0 hours schedules nothing. A delay of 2 hours is 7,200,000 ms. When the alarm
     * fires it posts exactly one notification, and opening it starts AlarmActivity with
     * EXTRA_REVIEW set.
     */
    @Test fun reviewReminderOpensTheReview() {
        AlarmScheduler.scheduleReview(app, 0)
        assertNull(alarms.nextScheduledAlarm)
        val now = System.currentTimeMillis()
        AlarmScheduler.scheduleReview(app, 2)
        val alarm = alarms.nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime - now in 7_200_000L..7_201_000L)
        alarm.operation!!.send()
        idle()
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Remember this morning's words?", shadowOf(note).contentTitle)
        note.contentIntent.send()
        idle()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(AlarmActivity.EXTRA_REVIEW, false))
    }

    /**
     * The time is the next trigger formatted as two-digit hours and minutes. The subtitle says
     * Today or Tomorrow by comparing day-of-year. The two logged words give the "2 words learned"
     * line. Disabling the alarm and calling schedule also redraws the widget to "--:--" and "Alarm
     * off".
     */
    @Test fun largeWidgetShowsTheNextAlarm() {
        WordLog.append(app, listOf(Word("decide", "결정하다"), Word("device", "기기")), "en")
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val view = manager.getViewFor(manager.createWidget(LargeWidget::class.java, R.layout.widget_large))
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        val next = Calendar.getInstance().apply {
            timeInMillis = AlarmScheduler.nextTrigger(base, System.currentTimeMillis())
        }
        assertEquals(String.format("%02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)),
            text(R.id.widget_time))
        val today = next.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        assertEquals("${if (today) "Today" else "Tomorrow"} · 🗞️", text(R.id.widget_sub))
        assertEquals(Greeting.line(""), text(R.id.widget_greeting))
        assertEquals("2 words learned", text(R.id.widget_extra))
        Prefs.save(app, base.copy(enabled = false, appLanguage = "en"))
        AlarmScheduler.schedule(app)
        assertEquals("--:--", text(R.id.widget_time))
        assertEquals("Alarm off", text(R.id.widget_sub))
    }
}
