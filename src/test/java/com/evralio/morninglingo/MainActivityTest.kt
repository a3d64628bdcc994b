/*
 * Robolectric tests of MainActivity's settings screen. Each test taps a row, makes a choice in the
 * sheet that opens, then checks both the saved Settings and the redrawn screen. main saves the
 * language choice and English app text before building the activity. With chosen=false the
 * language is empty, so the first-start language picker appears.
 */
package com.evralio.morninglingo

import android.app.AlarmManager
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The saved appLanguage of en keeps the labels the tests tap in English.
     */
    private fun main(chosen: Boolean = true): MainActivity {
        Prefs.save(app, Prefs.load(app).copy(language = if (chosen) "en" else "", appLanguage = "en"))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * A getter, so every use reloads Prefs and sees the latest save.
     */
    private val saved get() = Prefs.load(app)

    /**
     * The Spanish row shows how many channels it has. Picking it and then its channel saves
     * language es together with that channel's feed URL, and the screen moves on to the main view
     * with "Next alarm".
     */
    @Test fun firstStartSavesLanguageAndChannel() {
        val a = main(chosen = false)
        assertTrue("Which language\nshall we wake up in?" in a.screen)
        a.tap("Spanish (Español)  ·  1 channels")
        a.tap("BBC Mundo · Top stories")
        assertEquals("es" to "https://feeds.bbci.co.uk/mundo/rss.xml", saved.language to saved.feedUrl)
        assertTrue("Next alarm" in a.screen)
    }

    /**
     * A mode change is saved and shown on its row. Setting the weekday picker to 6:45 and pressing
     * Done saves the time, shows 06:45 and reschedules the system alarm to nextTrigger of the
     * saved settings.
     */
    @Test fun changingARowSavesItAndSetsTheAlarm() {
        val a = main()
        a.tap("How to stop the alarm")
        tap(sheet, "Words only")
        assertEquals("words", saved.mode)
        assertTrue("Words only" in a.screen)
        a.tap("Weekday wake-up")
        views(sheet).filterIsInstance<TimePicker>().single().apply { hour = 6; minute = 45 }
        tap(sheet, "Done")
        assertEquals(6 to 45, saved.hour to saved.minute)
        assertTrue("06:45" in a.screen)
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(AlarmScheduler.nextTrigger(saved, System.currentTimeMillis()), next!!.triggerAtTime)
    }

    /**
     * Monday is Calendar.MONDAY, which is 2, so choosing Spanish for it saves "2=es". After the
     * app language is switched to Spanish, "Per day" is still found on screen.
     */
    @Test fun perDayRowsNameTheLanguageAndKeepALabelInSpanish() {
        val a = main()
        a.tap("Language per day")
        tap(sheet, "Mon  English")
        tap(sheet, "Spanish (Español)")
        assertEquals("2=es", saved.dayLanguages)
        assertTrue("Mon Spanish (Español)" in a.screen)
        a.tap("App language")
        tap(sheet, "Spanish (Español)")
        assertTrue("Per day" in a.screen)
    }

    /**
     * No topics are saved at the start, so all four are ticked. Unticking one and pressing Done
     * leaves the other three.
     */
    @Test fun topicsGoThroughChooseMany() {
        main().tap("Topics")
        tap(sheet, "Tech & science")
        tap(sheet, "Done")
        assertEquals(setOf("core", "business", "news"), saved.topics)
    }

    /**
     * The level is saved for the current study language only. Spanish keeps the default.
     */
    @Test fun levelIsKeptPerLanguage() {
        main().tap("Level")
        tap(sheet, "Beginner · short, easy sentences")
        assertEquals(Level.BEGINNER, saved.levelFor("en"))
        assertEquals(Level.DEFAULT, saved.levelFor("es"))
    }

    /**
     * The Preview row starts AlarmService with EXTRA_PREVIEW. Running that intent makes the
     * service open the alarm screen with the flag still set.
     */
    @Test fun previewStartsTheAlarmScreen() {
        main().tap("Preview")
        val service = shadowOf(app).nextStartedService
        assertTrue(service.getBooleanExtra(AlarmActivity.EXTRA_PREVIEW, false))
        Robolectric.buildService(AlarmService::class.java, service).create().startCommand(0, 1)
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(AlarmActivity.EXTRA_PREVIEW, false))
        AlarmService.stop(app)
    }

    /**
     * Builds a map from each English word to its meaning. Each question's first text holds the
     * word after a two-space separator. Five right answers set the level for en to ADVANCED.
     */
    @Test fun placementSetsTheLevelFromTheScore() {
        val meanings = Vocab.load(app, "en", saved.topics).associate { it.en to it.ko }
        main().tap("Check my level")
        repeat(5) {
            idle()
            val word = texts(sheet).first().substringAfter("  ")
            tap(sheet, meanings.getValue(word))
        }
        assertEquals(Level.ADVANCED, saved.levelFor("en"))
    }

    /**
     * A log entry is headed with today's date and the language name. Each word is listed as "word
     * ·  meaning".
     */
    @Test fun learnedWordsListTheLog() {
        WordLog.append(app, listOf(Word("decide", "결정하다")), "en")
        val a = main()
        a.tap("Learned words")
        assertTrue("${WordLog.today()} · English" in a.screen)
        assertTrue("decide  ·  결정하다" in a.screen)
    }

    /**
     * A single snooze bump gives a one-day history, which is enough to produce the snooze
     * suggestion.
     */
    @Test fun analysisShowsTheSuggestions() {
        Stats.bump(app, "snooze")
        main().tap("Admin · analysis")
        assertTrue(texts(sheet).any { it.startsWith("You average a snooze every morning (1 over 1).") })
    }

    /**
     * Choosing Japanese saves "ja" and redraws the screen straight away. No English heading is
     * left.
     */
    @Test fun japaneseAppLanguageAppliesAtOnce() {
        val a = main()
        a.tap("App language")
        tap(sheet, "Japanese (日本語)")
        assertEquals("ja", saved.appLanguage)
        assertTrue("次のアラーム" in a.screen)
        assertTrue("アラームの止め方" in a.screen)
        assertFalse("Next alarm" in a.screen)
    }
}
