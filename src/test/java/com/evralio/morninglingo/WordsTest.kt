/*
 * Drives the word quiz on AlarmActivity with English settings saved before each test, reading what
 * the screen asks and tapping answers by their shown text. The meanings map from each word's en to
 * its ko lets a test find the asked word and its right choice among the other texts on screen. The
 * tests cover a full run and what it stores, a review launch, the fallback for a language with no
 * list, and an empty topic filter.
 */
package com.evralio.morninglingo

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordsTest {
    /**
     * Lazy, so the list is loaded only when a test first reads it, after Robolectric has set up
     * the application.
     */
    private val meanings by lazy { Vocab.load(app, "en", TOPICS).associate { it.en to it.ko } }

    @Before fun english() = Prefs.save(app, Prefs.load(app).copy(language = "en", mode = "words", appLanguage = "en"))

    private fun alarm(review: Boolean = false) = Robolectric.buildActivity(AlarmActivity::class.java,
        Intent(app, AlarmActivity::class.java).putExtra(AlarmActivity.EXTRA_REVIEW, review)).setup().get()

    /**
     * The asked word is the first screen text that is a key of meanings.
     */
    private fun AlarmActivity.asked() = screen.first { it in meanings }

    @Test fun wordsModePassesToTheUnlockedScreenAndKeepsTheWords() {
        val a = alarm()
        val word = a.asked()
        assertEquals(4, a.screen.count { it in meanings.values })
        // Taps a shown meaning other than the asked word's, so the explanation appears along with
        // the right meaning.
        a.tap(meanings.values.first { it != meanings[word] && it in a.screen })
        assertTrue("Used like this" in a.screen || "It appeared in this sentence" in a.screen)
        assertTrue(meanings[word] in a.screen)
        a.tap("Continue")
        // After the wrong answer and Continue, five right taps are still needed before the result
        // says all 5 are correct.
        repeat(5) { a.tap(meanings.getValue(a.asked())) }
        assertTrue("All 5 words correct." in a.screen)
        val learned = WordLog.load(app).single().words
        assertEquals(5, learned.size)
        assertEquals(learned, Prefs.recallWords(app))
        assertTrue(learned.all { "${it.en}  ·  ${it.ko}" in a.screen })
    }

    @Test fun reviewAsksTheRememberedWords() {
        val kept = Vocab.load(app, "en", setOf("tech")).take(5)
        Prefs.rememberWords(app, kept)
        assertTrue(alarm(review = true).asked() in kept.map { it.en })
    }

    @Test fun aLanguageWithoutAListFallsBackToEnglish() {
        Prefs.save(app, Prefs.load(app).copy(language = "fr", mode = "news"))
        assertEquals(Vocab.load(app, "en", TOPICS), Vocab.load(app, "fr", TOPICS))
        AlarmService.stop(app)
        Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        val a = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        // The test button is tapped only once the service allows dismissal and a further 500 ms of
        // looper time has passed.
        waitFor { AlarmService.canDismiss }
        idle(500)
        a.tap("Take the test, stop the alarm  (5)")
        assertTrue("No word list for this language yet — testing in English." in a.screen)
        AlarmService.stop(app)
    }

    @Test fun tooFewWordsForATopicFilter() {
        Prefs.save(app, Prefs.load(app).copy(topics = emptySet()))
        assertTrue("Could not load the word list." in alarm().screen)
    }

    private companion object { val TOPICS = setOf("core", "business", "tech", "news") }
}
