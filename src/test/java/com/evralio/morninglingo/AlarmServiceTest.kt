/*
 * Robolectric tests that drive AlarmService in its news, meditation, music and words modes. They
 * check what the alarm screen shows, which players run, when the bell rings and what gets
 * recorded. start saves the mode and languages, creates the service with the preview flag in its
 * intent and runs one start command. alarmScreen then builds AlarmActivity from the intent the
 * service started. Every media file reports a length of one minute with no preparation delay, and
 * the service is stopped after each test.
 */
package com.evralio.morninglingo

import android.content.Intent
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    /**
     * MediaInfo(60_000, 0) gives every player a 60 s duration and zero preparation delay, so
     * playback can start at once.
     */
    @Before fun device() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

    /**
     * Stops the service after every test, so no running service carries into the next one.
     */
    @After fun end() = AlarmService.stop(app)

    /**
     * appLanguage is fixed to English so the screen texts the tests tap and look for match.
     */
    private fun start(mode: String, language: String = "en", preview: Boolean = false): AlarmService {
        Prefs.save(app, Prefs.load(app).copy(mode = mode, language = language, appLanguage = "en"))
        return Robolectric.buildService(AlarmService::class.java,
            Intent().putExtra(AlarmActivity.EXTRA_PREVIEW, preview)).create().startCommand(0, 1).get()
    }

    /**
     * Builds the screen from the intent the service itself started, so its extras, such as
     * preview, are the ones the service chose.
     */
    private fun alarmScreen() = Robolectric.buildActivity(AlarmActivity::class.java,
        shadowOf(app).nextStartedActivity).setup().get()

    /**
     * waitFor gets AlarmService.canDismiss as its condition. The looper then idles 500 ms more so
     * the screen can redraw.
     */
    private fun fetched(a: AlarmActivity) = a.also { waitFor { AlarmService.canDismiss }; idle(500) }

    /**
     * Uses the English offline phrase pack. The article titles must be exactly the pack's titles.
     * The default of five words shows as "(5)" on the test button. The words on screen before
     * skipping are the ones later written to the word log. After the test passes, 45 s go by with
     * no bell, and Stats holds one day: one alarm fired, news mode.
     */
    @Test fun newsFromTheOfflinePackEndsInItsTest() {
        val service = start("news")
        assertEquals("Playing the morning news",
            shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        val a = fetched(alarmScreen())
        // Maps each pack title to its meaning. The test uses this map to find the right answer to
        // each question.
        val pack = JSONArray(app.assets.open("packs/en_phrases.json").reader().readText()).let { arr ->
            (0 until arr.length()).associate { arr.getJSONObject(it).run { getString("title") to getString("meaning") } }
        }
        assertEquals(pack.keys, AlarmService.articles.map { it.title }.toSet())
        assertTrue(AlarmService.nowPlaying in a.screen)
        a.tap("Take the test, stop the alarm  (5)")
        // Captured before skip, so the check below shows that the log keeps the words already seen
        // and not later ones.
        val shown = a.screen.filter { it in pack }.toSet()
        AlarmService.skip(app)
        idle(500)
        a.tap("Start the test")
        assertTrue("What does it mean?" in a.screen)
        // Each question shows one pack title. Tapping that title's meaning answers correctly, so
        // all five pass.
        repeat(5) { a.tap(pack.getValue(a.screen.first { it in pack })) }
        assertTrue("All 5 words correct." in a.screen)
        assertEquals(shown, WordLog.load(app).single().words.map { it.en }.toSet())
        idle(45_000)
        assertNull(service.field<MediaPlayer?>("bell"))
        a.tap("Keep listening")
        assertTrue(AlarmService.nowPlaying in a.screen)
        assertEquals(listOf(1 to "news"), Stats.load(app).map { it.fired to it.mode })
    }

    /**
     * Sets wordCount to 10 with only five stories. The test button still offers 10 questions and
     * stays enabled. The static articles and nowPlaying fields are written by reflection, so no
     * fetch happens. They are set back to empty afterwards because they outlive the test.
     */
    @Test fun aPackShorterThanTheTestAsksKeyWords() {
        Prefs.save(app, Prefs.load(app).copy(mode = "news", language = "en", appLanguage = "en", wordCount = 10))
        val stories = (1..5).map { Article("Story $it", "Markets rose today", null, "뜻 $it") }
        fun broadcast(articles: List<Article>, playing: String?) = listOf("articles" to articles, "nowPlaying" to playing)
            .forEach { (name, value) -> AlarmService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
        broadcast(stories, "Story 1")
        val a = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        idle(500)
        assertTrue(views(a.window.decorView).single { it is TextView && it.text == "Take the test, stop the alarm  (10)" }.isEnabled)
        broadcast(emptyList(), null)
    }

    /**
     * With Spanish as the study language the fetch leaves articles empty. The service shows a
     * toast, and the screen falls back to the word-meaning quiz.
     */
    @Test fun failedFetchFallsBackToTheWordQuiz() {
        start("news", language = "es")
        val a = fetched(alarmScreen())
        assertTrue(AlarmService.articles.isEmpty())
        assertEquals("Could not fetch news — words instead", ShadowToast.getTextOfLatestToast())
        assertTrue("Pick the meaning" in a.screen)
    }

    /**
     * The player is read through the private sounds field. It must be STARTED while the alarm
     * runs. After stop it must be in the END state, and the service must have stopped itself.
     */
    @Test fun meditationPlaysItsSoundUntilStopped() {
        Prefs.save(app, Prefs.load(app).copy(sound = "waves"))
        val service = start("meditation")
        val player = service.field<Sounds>("sounds").field<MediaPlayer>("player")
        assertEquals(State.STARTED, shadowOf(player).state)
        AlarmService.stop(app)
        assertEquals(State.END, shadowOf(player).state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * The bell must be absent at 29 s and present after 30 s, so the cut-off is at the 30 s mark.
     */
    @Test fun musicSilenceBringsTheBellAfterThirtySeconds() {
        val service = start("music")
        idle(29_000)
        assertNull(service.field<MediaPlayer?>("bell"))
        idle(1_000)
        assertNotNull(service.field<MediaPlayer?>("bell"))
    }

    /**
     * Leaving the screen is simulated by pausing and stopping the activity. Only a non-preview
     * news alarm brings the bell back; a news preview and music mode do not. A music app and query
     * are saved so music mode has something to start.
     */
    @Test fun leavingTheScreenRingsOnlyAnUnsolvedRealAlarm() {
        Prefs.save(app, Prefs.load(app).copy(musicApp = "com.example.player", musicQuery = "jazz"))
        for ((mode, preview) in listOf("news" to false, "news" to true, "music" to false)) {
            val service = start(mode, preview = preview)
            Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup().pause().stop()
            // The message names the mode and preview flag, so a failing pass of the loop is easy
            // to identify.
            assertEquals("$mode preview=$preview", mode == "news" && !preview, service.field<MediaPlayer?>("bell") != null)
            AlarmService.stop(app)
        }
    }

    /**
     * Words mode starts with the bell ringing. say silences it straight away. The test then fires
     * the TTS init callback with SUCCESS itself and checks that "decide" was the text spoken.
     */
    @Test fun sayingSilencesTheBell() {
        val service = start("words")
        assertNotNull(service.field<MediaPlayer?>("bell"))
        AlarmService.say(app, "decide")
        assertNull(service.field<MediaPlayer?>("bell"))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("decide", shadowOf(tts).lastSpokenText)
    }

    /**
     * A preview passes EXTRA_PREVIEW on to the alarm screen and leaves Stats empty.
     */
    @Test fun previewRecordsNoStats() {
        start("words", preview = true)
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(AlarmActivity.EXTRA_PREVIEW, false))
        assertTrue(Stats.load(app).isEmpty())
    }
}
