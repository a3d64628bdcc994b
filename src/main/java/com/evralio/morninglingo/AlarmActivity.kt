/*
 * The activity shown when an alarm fires, drawn over the lock screen. It shows one of four screens
 * chosen by settings.mode: a news broadcast, meditation, the user's music, or a word quiz. In
 * review it goes straight to a quiz. News mode polls AlarmService on the main-thread handler,
 * updates its card in place, and draws the test's words from the playing story. The quiz takes
 * questions from a queue and counts correct answers up to wordCount. The solved flag is set by
 * passing, resting, snoozing or dismissing, and it is checked by the delayed re-ring and by
 * onStop. An unsolved real alarm therefore rings again, while preview and review never ring or
 * record stats.
 */
package com.evralio.morninglingo

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.util.Calendar

class AlarmActivity : Activity() {

    /**
     * Lazy, so Prefs.load first runs inside onCreate, when the activity can serve as a Context.
     * The loaded settings are then kept for the activity's lifetime and are not read again.
     */
    private val settings by lazy { Prefs.load(this) }
    /**
     * Every delayed task goes through this main-looper handler: the news poll, the watchdog, the
     * re-ring, the rest auto-close and the feedback prompt. That lets onDestroy cancel them all
     * with one call.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Set from the launching intent. It suppresses ringing again, stats, snooze and the
     * back-gesture block, and lets back press dismiss.
     */
    private var preview = false
    /**
     * Set from the launching intent for a quiz on the remembered words. It suppresses ringing
     * again and stats, and dismissing leaves the service running.
     */
    private var review = false
    /**
     * Becomes true before any path that ends or hands off the alarm, so that neither reRing nor
     * onStop rings it afterwards.
     */
    private var solved = false

    // Quiz state.
    private var vocab: List<Word> = emptyList()
    private var notes: Map<String, String> = emptyMap() // word -> sentence shown after a miss
    private var todayWords: List<Word> = emptyList()    // the few taught each morning
    private var packMode = false                        // unlocking by understanding, not memory
    /**
     * Questions not yet asked. ask() refills it with 20 random questions from vocab whenever it
     * runs dry.
     */
    private val queue = ArrayDeque<Question>()
    /**
     * The question on screen. answer() ignores taps while it is null.
     */
    private var current: Question? = null
    /**
     * Correct answers toward settings.wordCount. A wrong answer takes one away but never goes
     * below zero.
     */
    private var passed = 0
    /**
     * Set once the test is passed. A later showNews then offers a plain stop button instead of the
     * test.
     */
    private var unlockedOnce = false
    /**
     * True when Vocab has no list for today's language. showWords then warns that the test is in
     * English.
     */
    private var vocabIsFallback = false

    // News-mode views, updated in place as the broadcast moves on.
    private var shownTitle: String? = null
    /**
     * Card views kept as fields so pollNews can rewrite their text without rebuilding the layout.
     * Each showNews call replaces them.
     */
    private var titleView: TextView? = null
    private var captionView: TextView? = null
    private var bodyView: TextView? = null
    private var replayButton: Button? = null
    /**
     * Enabled by pollNews only while AlarmService reports real audio.
     */
    private var forwardButton: Button? = null
    private var skipButton: Button? = null
    /**
     * The test button, or after a pass the stop button. unlockWords toggles its enabled state.
     */
    private var wordsButton: Button? = null

    // Quiz views updated in place.
    private var wordView: TextView? = null
    private var progressView: TextView? = null
    /**
     * Always four buttons, filled by index from Question.choices. Button i reports choice i to
     * answer().
     */
    private var choiceButtons: List<Button> = emptyList()

    // A real alarm rings on: if the answer isn't found soon enough, ring again.
    private val reRing = Runnable {
        // The conditions are checked when the runnable fires, not when it is posted, so a pass or
        // dismissal in the meantime cancels the ring.
        if (!solved && !preview && !review && !isFinishing) AlarmService.ring(this)
    }

    /**
     * The order matters: I18n is set up before any text is built, and preview is read before
     * blockBackGesture, which skips registering in preview.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)
        preview = intent.getBooleanExtra(EXTRA_PREVIEW, false)
        review = intent.getBooleanExtra(EXTRA_REVIEW, false)
        showOverLockScreen()
        blockBackGesture()

        val today = Schedule.languageToday(settings)
        // A failing load leaves vocab empty. startQuiz then shows the error screen, because it
        // needs at least four words.
        vocab = runCatching { Vocab.load(this, today, settings.topics) }.getOrElse { emptyList() }
        vocabIsFallback = !Vocab.hasList(this, today)

        if (review) {
            // Review tests the remembered words only when there are at least wordCount of them.
            // For example, with wordCount 3 and two remembered words, it falls back to a general
            // quiz over the whole vocab.
            todayWords = Prefs.recallWords(this)
            if (todayWords.size >= settings.wordCount) startQuiz(vocab, todayWords) else startQuiz(vocab)
            return
        }
        // Any mode not matched here, including an unset one, opens the news screen.
        when (settings.mode) {
            "meditation" -> showMeditation()
            "music" -> showMusic()
            "words" -> startQuiz(vocab)
            else -> showNews()
        }
    }

    private fun showOverLockScreen() {
        // The window flags cover older releases. From O_MR1 the activity methods below are also
        // called, so the screen turns on and shows over the keyguard there too.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Both system bars take the night background so the alarm screen has one colour edge to
        // edge.
        window.statusBarColor = Theme.NIGHT_BG
        window.navigationBarColor = Theme.NIGHT_BG
    }

    /** News mode: the broadcast, its words on demand, and the lingo test to stop it. */
    private fun showNews() {
        shownTitle = null // new views: the next poll fills the card with the story playing now
        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)

        // A failing feed lookup gives null, and the header then shows a generic label instead of
        // outlet and section.
        val feed = runCatching {
            Feeds.resolve(Feeds.load(this), Schedule.languageToday(settings), settings.feedUrl)
        }.getOrNull()
        col.addView(secondaryText(
            if (feed == null) t("\ub274\uc2a4", "News") else "${td(feed.outlet)} \u00b7 ${td(feed.section)}",
            13f,
            center = true,
        ))

        val greeting = largeTitle(t("\uc624\ub298 \uc544\uce68", "This morning"), center = true)
        greeting.setPadding(0, dp(2), 0, dp(4))
        col.addView(greeting)
        // Weather line, filled in once a location is known.
        val weatherView = secondaryText("", 13f, center = true).apply {
            setPadding(0, 0, 0, dp(10))
        }
        col.addView(weatherView)
        // Returns at once without location permission, leaving this line blank.
        loadWeather(weatherView)

        val card = card(true)
        titleView = bodyText(
            t("\ub274\uc2a4\ub97c \ubc1b\uc544\uc624\ub294 \uc911\u2026", "Fetching the news\u2026"),
            22f, center = true, bold = true,
        )
        card.addView(titleView)
        captionView = secondaryText("", 12f, center = true).apply { setPadding(0, dp(10), 0, dp(2)) }
        card.addView(captionView)
        bodyView = bodyText("", 16f, center = true).apply { setPadding(0, dp(8), 0, 0) }
        card.addView(bodyView)
        col.addView(card)

        // Replay, skip-30s and next-story start disabled. pollNews enables them once a playing
        // title appears.
        replayButton = pillButton(t("\ud83d\udd0a  \ub2e4\uc2dc \ub4e3\uae30", "\ud83d\udd0a  Replay"), center = true) {
            AlarmService.replay(this)
        }.also {
            it.isEnabled = false
            col.addView(it)
        }
        // Skipping ahead only works while real audio is playing.
        forwardButton = pillButton(t("\u23e9  30\ucd08 \uac74\ub108\ub6f0\uae30", "\u23e9  Skip 30s"), center = true) {
            AlarmService.forward(this)
        }.also {
            it.isEnabled = false
            col.addView(it)
        }
        skipButton = pillButton(t("\u23ed  \ub2e4\uc74c \ub274\uc2a4", "\u23ed  Next story"), center = true) {
            AlarmService.skip(this)
        }.also {
            it.isEnabled = false
            col.addView(it)
        }

        col.addView(groupHeader(t("\uc624\ub298\uc758 \ub2e8\uc5b4", "Words of the day"), true))
        // Chosen once, when the screen is built. The test button only opens the word list; the
        // stop button dismisses directly.
        wordsButton = if (unlockedOnce) {
            pillButton(t("\uc54c\ub78c \ub044\uae30", "Stop alarm"), primary = true, center = true) { dismiss() }.also {
                col.addView(it)
            }
        } else {
            pillButton(
                "${t("\uc2dc\ud5d8 \ubcf4\uace0 \uc54c\ub78c \ub044\uae30", "Take the test, stop the alarm")}  (${settings.wordCount})",
                primary = true,
                center = true,
            ) {
                showWords()
            }.also {
                // Disabled until unlockWords holds at least wordCount words.
                it.isEnabled = false
                col.addView(it)
            }
        }
        col.addView(secondaryText(
            t(
                "\ub2e8\uc5b4 \ud14c\uc2a4\ud2b8\ub97c \ud1b5\uacfc\ud558\uba74 \uc54c\ub78c\uc744 \ub04c \uc218 \uc788\uc5b4\uc694.",
                "Pass the word test to stop the alarm.",
            ), 13f, center = true,
        ).apply { setPadding(dp(4), dp(8), dp(4), dp(24)) })

        col.addView(restToday())
        snoozeButton()?.let { col.addView(it) }

        // Starts the poll loop, which reposts itself every POLL_MS until it falls back to the quiz
        // or the handler is cleared. Five minutes later (WATCHDOG_MS, 300000 ms) the watchdog
        // picks words even if no story was ever reported, so the test cannot stay locked forever.
        pollNews()

        // Don't wait all morning on a silent or unreachable service.
        ui.postDelayed({ unlockWords() }, WATCHDOG_MS)
    }

    /** The service advances by itself. We just watch and keep the view honest. */
    private fun pollNews() {
        val items = AlarmService.articles
        val playingTitle = AlarmService.nowPlaying
        // Empty articles alone are not enough. The service must also report canDismiss before the
        // screen gives up on news.
        if (items.isEmpty() && AlarmService.canDismiss) {
            // No news could be fetched: fall back to the word quiz.
            toast(t(
                "\ub274\uc2a4\ub97c \ubabb \ubd88\ub7ec\uc654\uc5b4\uc694 \u2014 \ub2e8\uc5b4 \ubb38\uc81c\ub85c \ub300\uc2e0\ud569\ub2c8\ub2e4",
                "Could not fetch news \u2014 words instead",
            ))
            // Returning here skips the repost at the bottom, which ends the poll loop.
            startQuiz(vocab)
            return
        }
        // The views are rebuilt only when the playing title changes, so polling every 400 ms stays
        // cheap. The words are re-picked for each new story, but only while the news views are on
        // screen, so a word list or test already under way keeps its words.
        if (playingTitle != null && playingTitle != shownTitle && titleView?.isAttachedToWindow == true) {
            shownTitle = playingTitle
            // If no article matches the playing title, the first article fills the card.
            val article = items.find { it.title == playingTitle } ?: items.firstOrNull()
            titleView?.text = article?.title ?: ""
            bodyView?.text = article?.summary ?: ""
            captionView?.text = if (AlarmService.playingAudio) {
                t(
                    "\uc2e4\uc81c \ubc29\uc1a1 \u00b7 \uc544\ub798\ub294 \uc774 \ubc29\uc1a1\uc5d0 \ub2f4\uae34 \ub0b4\uc6a9\uc774\uba70 \uad11\uace0\uac00 \uc11e\uc5ec \uc788\uc2b5\ub2c8\ub2e4",
                    "Real broadcast \u00b7 rundown below, ads are part of the recording",
                )
            } else {
                t("\uae30\uc0ac \ubcf8\ubb38", "Article text")
            }

            // Re-picking also sets packMode and notes, which the quiz and guide screens read
            // later.
            todayWords = questionsFromContent()
            replayButton?.isEnabled = true
            skipButton?.isEnabled = true
            forwardButton?.isEnabled = AlarmService.playingAudio
            // todayWords was just filled, so this only updates whether the test button is enabled.
            unlockWords()
        }
        // Reposted on every pass, including passes where nothing changed or the news views are no
        // longer attached.
        ui.postDelayed(::pollNews, POLL_MS)
    }

    /**
     * What this morning's test asks. When at least four stories carry a meaning,
     * ask what the stories mean. Otherwise pick key words from the story being shown.
     */
    private fun questionsFromContent(): List<Word> {
        // Read from the service at call time, so the result depends on which stories have arrived
        // so far.
        val articles = AlarmService.articles
        // In pack mode each story becomes a Word whose en is the title and whose ko is its
        // meaning. The quiz shows the title and asks for the meaning. For example, with wordCount
        // 3 and five stories carrying a meaning, three of the five are picked at random.
        val packQuestions = articles
            .mapNotNull { article -> article.meaning?.let { Word(article.title, it) } }
        // Four is the number of answer buttons in the quiz. With fewer stories that carry a
        // meaning, or fewer than the wordCount the test needs, the test uses key words instead.
        if (packQuestions.size >= maxOf(4, settings.wordCount)) {
            packMode = true
            // Each pack title maps to its note, or to the title itself when there is no note.
            // showGuide reads this map.
            notes = articles.filter { it.meaning != null }
                .associate { it.title to (it.note ?: it.title) }
            return packQuestions.shuffled().take(settings.wordCount)
        }

        packMode = false
        // Key words come from the story in the card, or the first story before any title is shown.
        // With no articles at all, the content is just a space.
        val text = articles.find { it.title == shownTitle } ?: articles.firstOrNull()
        val content = (text?.title ?: "") + " " + (text?.summary ?: "")
        // This may return fewer than wordCount words. The test button then stays disabled until a
        // later story gives enough.
        val picked = KeyWords.fromArticle(content, vocab, settings.wordCount)
        // Each word maps to the sentence it appeared in, falling back to the word itself, for
        // showGuide after a miss.
        notes = picked.associate { it.en to (KeyWords.sentenceFor(content, it) ?: it.en) }
        return picked
    }

    private fun unlockWords() {
        // Words are only picked here when none exist yet. Words pollNews already chose are kept.
        if (todayWords.isEmpty()) todayWords = questionsFromContent()
        wordsButton?.isEnabled = todayWords.size >= settings.wordCount
    }

    /** Offers to stop the alarm for today without the test. */
    private fun restToday(): View = TextView(this).apply {
        // Shown on the news, meditation and music screens. It only opens a confirmation sheet, so
        // one tap cannot end the alarm.
        text = t("\uc624\ub298\uc740 \uc26c\uc5b4 \uac08\uae4c\uc694?", "Take today off?")
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(Theme.NIGHT_SECONDARY)
        setPadding(0, dp(10), 0, dp(20))
        isClickable = true
        pressable()
        setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            confirmRest()
        }
    }

    private fun confirmRest() {
        // Only the first option leads to showRested. The second option, or closing the sheet,
        // leaves the alarm ringing.
        Sheet.choose(
            this,
            t("\uc624\ub298\uc740 \uc26c\uc5b4 \uac08\uae4c\uc694?", "Take today off?"),
            listOf(
                t("\ub124, \uc624\ub298\uc740 \uadf8\ub0e5 \ub04c\uac8c\uc694", "Yes, just stop it today"),
                t("\uc544\ub2c8\uc694, \uacc4\uc18d \ub4e4\uc744\ub798\uc694", "No, keep listening"),
            ),
            -1,
        ) { which ->
            if (which == 0) showRested()
        }
    }

    /**
     * Hands the saved query to the chosen music app's search intent. Best effort:
     * any failure to start it is ignored.
     */
    private fun launchMusic() {
        // Without both an app package and a query there is nothing to send, and showMusic's screen
        // stays as it is.
        if (settings.musicApp.isEmpty() || settings.musicQuery.isEmpty()) return
        // Any exception from startActivity, such as no matching activity in that package, is
        // swallowed.
        runCatching {
            startActivity(
                Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                    .setPackage(settings.musicApp)
                    .putExtra(SearchManager.QUERY, settings.musicQuery)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Asks how the morning went on every third day of the year, at most once a day. */
    private fun maybeAskFeedback() {
        // Comparing the stored date with WordLog.today() limits the prompt to one per day. The
        // isFinishing check drops it if the screen closed during the 800 ms delay.
        if (isFinishing || Stats.lastFeedbackDate(this) == WordLog.today()) return
        // For example, day 90 of the year asks, and days 91 and 92 do not.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 3 != 0) return

        // Good, Okay and Rough map to 1, 0 and -1 through 1 - which.
        Sheet.choose(
            this,
            t("\uc624\ub298 \uc544\uce68 \uc5b4\ub560\uc5b4\uc694?", "How was this morning?"),
            listOf(
                t("\ud83d\ude00 \uc88b\uc558\uc5b4\uc694", "\ud83d\ude00 Good"),
                t("\ud83d\ude10 \ubcf4\ud1b5\uc774\uc5d0\uc694", "\ud83d\ude10 Okay"),
                t("\ud83d\ude2b \ubcc4\ub85c\uc600\uc5b4\uc694", "\ud83d\ude2b Rough"),
            ),
            -1,
        ) { which -> Stats.feedback(this, 1 - which) }
    }

    private fun showRested() {
        // Set before stopping the service, so the onStop that follows finish() does not ring
        // again.
        solved = true
        if (!preview) Stats.bump(this, "rest")
        AlarmService.stop(this)

        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        val title = largeTitle(t("\uc624\ub298\uc740 \ud479 \uc26c\uc138\uc694", "Rest well today"), center = true)
        title.setPadding(0, dp(80), 0, dp(10))
        col.addView(title)
        col.addView(secondaryText(
            t("\ub0b4\uc77c \uc544\uce68\uc5d0 \ub2e4\uc2dc \uae68\uc6cc \ub4dc\ub9b4\uac8c\uc694.", "See you tomorrow morning."),
            16f,
            center = true,
        ))
        val done = pillButton(t("\ub2eb\uae30", "Close"), primary = true, center = true) { finish() }
        (done.layoutParams as LinearLayout.LayoutParams).topMargin = dp(28)
        col.addView(done)
        // The rest screen closes itself after four seconds unless Close was already tapped.
        ui.postDelayed({ if (!isFinishing) finish() }, REST_CLOSE_MS)
    }

    /** Calm mode: nothing to answer, just slide to stop. */
    private fun showMeditation() {
        // The glyph, label and blurb all come from the preset chosen by settings.sound.
        val sound = Sounds.Preset.of(settings.sound)
        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        col.addView(secondaryText(t("\uba54\ub514\ud14c\uc774\uc158", "Meditation"), 13f, center = true))

        col.addView(TextView(this).apply {
            text = sound.glyph
            gravity = Gravity.CENTER
            textSize = 76f
            setPadding(0, dp(48), 0, dp(20))
        })
        col.addView(largeTitle(sound.label, center = true).apply { gravity = Gravity.CENTER })
        col.addView(secondaryText(sound.blurb, 15f, center = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(56))
        })
        col.addView(slideToStop())
        col.addView(restToday())
        snoozeButton()?.let { col.addView(it) }
    }

    /** Music mode: hand over to the user's own music app. */
    private fun showMusic() {
        // The music app is launched before this screen is built. If no app opens, the screen still
        // offers the stop, rest and snooze controls.
        launchMusic()

        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        col.addView(secondaryText(t("\ub0b4 \uc74c\uc545", "Your music"), 13f, center = true))

        col.addView(TextView(this).apply {
            text = "🎵"
            gravity = Gravity.CENTER
            textSize = 76f
            setPadding(0, dp(48), 0, dp(20))
        })
        col.addView(
            largeTitle(
                settings.musicQuery.ifEmpty { t("\uc5b4\uc81c \ub4e3\ub358 \uadf8\ub300\ub85c", "Right where you left off") },
                center = true,
            ).apply { gravity = Gravity.CENTER }
        )
        col.addView(secondaryText(
            t(
                "\uc74c\uc545\uc774 \uace7 \uc2dc\uc791\ub3fc\uc694. 30\ucd08 \uc548\uc5d0 \uc18c\ub9ac\uac00 \uc5c6\uc73c\uba74 \ubca8\uc774 \uc6b8\ub9bd\ub2c8\ub2e4.",
                "Your music is starting. Silence for 30s brings the bell.",
            ),
            15f,
            center = true,
        ).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(56))
        })

        col.addView(slideToStop())
        col.addView(restToday())
        snoozeButton()?.let { col.addView(it) }
    }

    /** The morning's words, shown once before the test begins. */
    private fun showWords() {
        // Lists todayWords as picked by questionsFromContent, so the heading and the test use the
        // same words.
        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        col.addView(secondaryText(t("\uc774 \ub274\uc2a4\uc5d0 \ub098\uc628 \ub2e8\uc5b4", "Words from this story"), 13f, center = true))
        col.addView(largeTitle(
            t("\uc624\ub298\uc758 \ub2e8\uc5b4 ${todayWords.size}\uac1c", "${todayWords.size} words today"),
            center = true,
        ).apply {
            setPadding(0, dp(2), 0, dp(6))
        })
        col.addView(
            secondaryText(
                if (vocabIsFallback) {
                    t(
                        "\uc774 \uc5b8\uc5b4\uc758 \ub2e8\uc5b4\uc7a5\uc774 \uc544\uc9c1 \uc5c6\uc5b4 \uc601\uc5b4\ub85c \ucd9c\uc81c\ud569\ub2c8\ub2e4.",
                        "No word list for this language yet \u2014 testing in English.",
                    )
                } else {
                    t(
                        "\ud55c \ubc88 \uc77d\uace0 \ub098\uba74 \ubc14\ub85c \ud14c\uc2a4\ud2b8\ud569\ub2c8\ub2e4.",
                        "Read once \u2014 the test follows.",
                    )
                },
                14f,
                center = true,
            )
        )

        // One card per word, with en in large text and ko beneath it.
        for (word in todayWords) {
            val card = card(true)
            card.addView(bodyText(word.en, 24f, center = true, bold = true))
            card.addView(secondaryText(word.ko, 16f, center = true).apply { setPadding(0, dp(4), 0, 0) })
            col.addView(card)
        }

        pillButton(t("\ud14c\uc2a4\ud2b8 \uc2dc\uc791", "Start the test"), primary = true, center = true) {
            // Passing todayWords makes startQuiz ask exactly these words, provided there are at
            // least wordCount of them.
            startQuiz(vocab, todayWords)
        }.also {
            (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(24)
            col.addView(it)
        }
        // Rebuilding the news views resets shownTitle, so the next poll refills the card and picks
        // the words again.
        pillButton(t("\ub274\uc2a4\ub85c \ub3cc\uc544\uac00\uae30", "Back to the news"), center = true) { showNews() }.also { col.addView(it) }
    }

    /**
     * @param ask the words to test. The shared vocab doubles as wrong-answer decoys,
     * so a fallback still offers four real choices.
     */
    private fun startQuiz(pool: List<Word>, ask: List<Word> = emptyList()) {
        // Four words is the minimum because every question shows four choices drawn from the pool.
        if (pool.size < 4) {
            showMessage(t(
                "\ub2e8\uc5b4 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.",
                "Could not load the word list.",
            ))
            return
        }
        // Starting a quiz always resets progress and drops any questions left over from an earlier
        // quiz.
        passed = 0
        queue.clear()
        // One question per asked word when there are enough of them. Otherwise 20 random questions
        // are built from the pool. For example, a review with two remembered words and wordCount 3
        // gets the 20 random ones.
        queue.addAll(
            if (ask.size >= settings.wordCount) ask.map { Quiz.questionFor(it, pool) }
            else Quiz.build(pool, 20),
        )

        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        rebuildQuiz(col)
    }

    /**
     * Rebuilds only the views and keeps passed and the queue. The guide's Continue button relies
     * on this to resume the same quiz.
     */
    private fun rebuildQuiz(col: LinearLayout) {
        fadeIn(col)
        progressView = secondaryText("$passed / ${settings.wordCount}", 14f, center = true).also { col.addView(it) }

        wordView = largeTitle("", center = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(40), 0, dp(6))
            textSize = 40f
            col.addView(this)
        }
        // Pack questions ask what a story means; otherwise pick a word's meaning.
        col.addView(
            secondaryText(
                t(
                    if (packMode) "\ubb34\uc2a8 \ub73b\uc77c\uae4c\uc694" else "\ub73b\uc744 \uace0\ub974\uc138\uc694",
                    if (packMode) "What does it mean?" else "Pick the meaning",
                ),
                14f,
                center = true,
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(20))
            }
        )

        // The choice index is captured per button, so a tap on the third button calls answer(2).
        val buttons = mutableListOf<Button>()
        repeat(4) { choice ->
            buttons.add(
                pillButton("", center = true) { answer(choice) }.also { col.addView(it) }
            )
        }
        choiceButtons = buttons
        col.addView(TextView(this).apply {
            text = t("\ubabb \ub9de\ud600\ub3c4 \uc54c\ub78c \ub044\uae30", "Stop the alarm anyway"); gravity = Gravity.CENTER; textSize = 15f
            setTextColor(Theme.NIGHT_SECONDARY); setPadding(0, dp(22), 0, dp(16))
            isClickable = true; pressable()
            setOnClickListener { v ->
                v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                giveUp()
            }
        })

        // Shows the next queued question. After a miss, this is the question after the missed one,
        // because ask() had already removed it from the queue.
        ask()
    }

    private fun ask() {
        // Running out of questions before reaching wordCount, for example after misses, tops the
        // queue up with 20 more from vocab.
        if (queue.isEmpty()) queue.addAll(Quiz.build(vocab, 20))
        val q = queue.removeFirst()
        current = q
        wordView?.text = q.word.en
        progressView?.text = "$passed / ${settings.wordCount}"
        // Expects every question to carry at least four choices, one per button.
        choiceButtons.forEachIndexed { i, b -> b.text = q.choices[i] }
        // Each question's word is spoken aloud, and the re-ring timer restarts from this moment.
        AlarmService.say(this, q.word.en)
        armReRing()
    }

    private fun armReRing() {
        // Removing first keeps at most one re-ring pending. Each new question or guide pushes the
        // ring 45 s further out.
        ui.removeCallbacks(reRing)
        if (!preview && !review) ui.postDelayed(reRing, RE_RING_MS)
    }

    private fun answer(choice: Int) {
        val q = current ?: return
        if (choice == q.answerIndex) {
            // With wordCount 3, the answers right, wrong, right, right, right move passed through
            // 1, 0, 1, 2, 3, and the last one unlocks.
            passed++
            // A quiz drawn from the whole pool has no word list of its own: the words answered
            // right become the morning's words, which the unlocked screen logs and remembers.
            if (q.word !in todayWords) todayWords = todayWords + q.word
            if (passed >= settings.wordCount) showUnlocked() else {
                toast(t("\uc815\ub2f5", "Correct")); ask()
            }
        } else {
            // Progress falls back by one but never below zero. A miss also shakes the tapped
            // button and replaces the quiz with the guide screen.
            passed = maxOf(0, passed - 1)
            if (!preview && !review) Stats.bump(this, "wrong")
            choiceButtons.getOrNull(choice)?.let(::shake)
            showGuide(q.word)
        }
    }

    /** Show the example sentence and read it aloud, then ask again. */
    private fun showGuide(word: Word) {
        // Looks up the sentence by word.en, which is the story title in pack mode. A word with no
        // note shows and speaks itself.
        val sentence = notes[word.en] ?: word.en
        AlarmService.say(this, sentence)
        // Re-arming here means reading the guide counts as activity, so the alarm rings again only
        // 45 s after it opened.
        armReRing()

        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        col.addView(secondaryText(t("\ub2e4\uc2dc \ubcfc\uae4c\uc694", "One more look"), 13f, center = true))
        col.addView(largeTitle(word.en, center = true).apply { setPadding(0, dp(6), 0, dp(4)) })
        col.addView(bodyText(word.ko, 20f, center = true))

        col.addView(card(true).apply {
            addView(secondaryText(
                t(
                    if (packMode) "\uc774\ub807\uac8c \uc501\ub2c8\ub2e4" else "\uc774 \ubb38\uc7a5\uc5d0 \ub098\uc654\uc5b4\uc694",
                    if (packMode) "Used like this" else "It appeared in this sentence",
                ),
                12f,
                center = true,
            ))
            addView(bodyText(sentence, 17f, center = true).apply { setPadding(0, dp(8), 0, 0) })
        })

        col.addView(pillButton(t("\ud83d\udd0a  \ud55c \ubc88 \ub354 \ub4e3\uae30", "\ud83d\udd0a  Hear it again"), center = true) {
            AlarmService.say(this, sentence)
        })
        col.addView(pillButton(t("\uacc4\uc18d\ud558\uae30", "Continue"), primary = true, center = true) {
            // Builds a fresh column and rebuilds the quiz views in it, keeping passed and the
            // queue.
            val (s, c) = column(center = true); setContentView(s); rebuildQuiz(c)
        })
    }

    private fun showUnlocked() {
        unlockedOnce = true
        // Passing solves the alarm: neither a pending re-ring nor leaving the screen rings again.
        solved = true
        // Stats and the feedback prompt happen only for a real alarm.
        if (!preview && !review) {
            Stats.bump(this, "passed")
            ui.postDelayed(::maybeAskFeedback, 800L)
        }
        // Words are remembered and a review is scheduled only outside review, so a review does not
        // schedule another review. The word log is appended in every case, preview included.
        if (!review) {
            Prefs.rememberWords(this, todayWords)
            AlarmScheduler.scheduleReview(this, settings.reviewHours)
        }
        WordLog.append(this, todayWords, Schedule.languageToday(settings))

        val (scroll, col) = column(center = true)
        setContentView(scroll)
        fadeIn(col)
        col.addView(largeTitle(t("\uc88b\uc740 \uc544\uce68\uc785\ub2c8\ub2e4", "Good morning"), center = true).apply {
            setPadding(0, dp(40), 0, dp(8))
        })
        col.addView(secondaryText(
            t(
                "\ub2e8\uc5b4 ${settings.wordCount}\uac1c\ub97c \ubaa8\ub450 \ub9de\ud614\uc2b5\ub2c8\ub2e4.",
                "All ${settings.wordCount} words correct.",
            ),
            15f,
            center = true,
        ))

        col.addView(card(true).apply {
            // Lists every word collected during the quiz, which can be more than wordCount when
            // questions came from the general pool.
            todayWords.forEach {
                addView(bodyText("${it.en}  ·  ${it.ko}", 16f, center = true).apply {
                    setPadding(0, dp(6), 0, dp(6))
                })
            }
        })

        col.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28))
        })
        col.addView(slideToStop())
        // Turns the broadcast back on and returns to news. With unlockedOnce set, news then offers
        // a direct stop button.
        col.addView(pillButton(t("\ub274\uc2a4 \uacc4\uc18d \ub4e3\uae30", "Keep listening"), center = true) {
            AlarmService.listen(this)
            showNews()
        })
    }

    /** Slide control that stops the alarm. */
    private fun slideToStop(): View = SlideToStop(this).apply {
        // Completing the slide dismisses the alarm, the same as the stop button.
        onDone = { dismiss() }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(68)
        )
    }

    private fun giveUp() {
        // Only the first option dismisses. Otherwise the quiz stays where it was.
        Sheet.choose(
            this,
            t("\uc2dc\ud5d8\uc744 \uadf8\ub9cc\ub450\uace0 \ub04c\uae4c\uc694?", "Quit the test and stop it?"),
            listOf(
                t("\ub124, \uc54c\ub78c\ub9cc \ub04c\uac8c\uc694", "Yes, just stop the alarm"),
                t("\uc544\ub2c8\uc694, \uacc4\uc18d \ud480\ub798\uc694", "No, keep going"),
            ),
            -1,
        ) { which ->
            if (which == 0) dismiss()
        }
    }

    /**
     * The only way out of this screen is the stop button, which dismisses the alarm.
     */
    private fun showMessage(msg: String) {
        val (scroll, col) = column(center = true)
        setContentView(scroll)
        col.addView(largeTitle(t("\ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4", "Something went wrong"), center = true))
        col.addView(bodyText(msg, 16f, center = true).apply { setPadding(0, dp(10), 0, 0) })
        col.addView(pillButton(t("\uc54c\ub78c \ub044\uae30", "Stop alarm"), primary = true, center = true) { dismiss() })
    }

    // Snooze is offered at most twice in a row; dismissing resets the count.
    private fun snoozeButton(): View? {
        // No snooze in preview or review.
        if (preview || review) return null
        if (Prefs.snoozeCount(this) >= 2) return null
        return TextView(this).apply {
            text = t("\ud83d\ude34 5\ubd84\ub9cc \ub354", "\ud83d\ude34 Five more minutes"); gravity = Gravity.CENTER; textSize = 15f
            setTextColor(Theme.NIGHT_SECONDARY); setPadding(0, dp(4), 0, dp(14))
            isClickable = true; pressable()
            setOnClickListener { v ->
                v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                // The count is stored in Prefs, so it carries across alarms until dismiss sets it
                // back to zero.
                Prefs.setSnoozeCount(this@AlarmActivity, Prefs.snoozeCount(this@AlarmActivity) + 1)
                Stats.bump(this@AlarmActivity, "snooze")
                AlarmScheduler.snooze(this@AlarmActivity)
                // solved is set before the service stops and the activity finishes, so the onStop
                // that follows does not ring again.
                solved = true; AlarmService.stop(this@AlarmActivity); finish()
            }
        }
    }

    private fun dismiss() {
        solved = true
        Prefs.setSnoozeCount(this, 0)
        // A review leaves the service running and only closes the screen.
        if (!review) AlarmService.stop(this)
        finish()
    }

    /** Today's weather from the last known location, if location access is granted. */
    private fun loadWeather(into: TextView) {
        // Without coarse location permission, the weather line stays blank.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val manager = getSystemService(LocationManager::class.java)
        val place = runCatching {
            // Tries the network, GPS and passive providers in that order and takes the first
            // cached fix. An exception from the lookup, or no fix at all, leaves the line blank.
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER)
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        }.getOrNull() ?: return

        // Network work stays off the thread that draws.
        Thread {
            // Weather.fetch runs on its own thread. The result is formatted and set on the main
            // thread, and a null result clears the line.
            val now = Weather.fetch(place.latitude, place.longitude)
            runOnUiThread {
                val line = now?.let { Weather.line(it, settings.fahrenheit) }
                into.text = line ?: ""
            }
        }.start()
    }

    private fun fadeIn(v: View) {
        // Each view starts transparent and 12 dp low, then eases up into place over 260 ms.
        v.alpha = 0f
        v.translationY = dp(12).toFloat()
        v.animate().alpha(1f).translationY(0f).setDuration(260)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    private fun shake(v: View) {
        // Moves the view 8 dp left, 8 dp right and back to rest over 220 ms.
        ObjectAnimator.ofFloat(
            v, "translationX", 0f, -dp(8).toFloat(), dp(8).toFloat(), 0f,
        ).apply { duration = 220 }.start()
    }

    // Leaving the screen before the alarm is solved rings it again.
    override fun onStop() {
        // isFinishing excludes closes started by finish(), so only leaving by other means, such as
        // going home, counts.
        super.onStop()
        // Leaving an unsolved real alarm, for example by going home, starts it ringing again. Music
        // mode hands over to the music app, and the service rings there if the music stays silent.
        if (!solved && !preview && !review && settings.mode != "music" && !isFinishing) AlarmService.ring(this)
    }

    override fun onDestroy() {
        // Cancels the poll loop, the watchdog, the re-ring, the auto-close and the feedback prompt
        // at once.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun blockBackGesture() {
        // Swiping back must not be able to dodge the lesson.
        if (!preview && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty callback at overlay priority takes the back gesture on Android 13 and later
            // and does nothing with it.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY,
            ) {}
        }
    }

    /**
     * The older back path. The superclass is not called, so back does nothing unless this is a
     * preview, where it dismisses.
     */
    @Suppress("DEPRECATION", "MissingSuperCall")
    override fun onBackPressed() { if (preview) dismiss() }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        const val EXTRA_PREVIEW = "preview"
        const val EXTRA_REVIEW = "review"
        // The news screen checks the service every 400 ms.
        private const val POLL_MS = 400L
        private const val REST_CLOSE_MS = 4000L
        // A real alarm rings again after 45 s without a new question or guide.
        private const val RE_RING_MS = 45000L
        // Five minutes, after which the test button can unlock even without a reported story.
        private const val WATCHDOG_MS = 300000L
    }
}
