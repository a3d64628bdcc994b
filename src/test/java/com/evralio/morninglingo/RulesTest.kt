/*
 * Tests of the app's rule helpers, run under Robolectric. They cover the per-day schedule and
 * level codecs, picking key words from article text, RSS parsing and cleanup, the feed catalogue,
 * daily stats and suggestions, the word log, sky colours and labels, greetings, weather, text
 * lookup, and the Sheet and SlideToStop views. Most codec checks feed one string full of malformed
 * entries and assert which entries survive. I18n.code is shared state that some tests change, so
 * it is reset to English before each test.
 */
package com.evralio.morninglingo

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Weekday time 7:15, weekend time 9:30, study language en, no topics, level BEGINNER. Only the
     * three per-day strings vary between calls.
     */
    private fun settings(dayLanguages: String = "", dayTimes: String = "", levels: String = "") =
        Settings(7, 15, 9, 30, "news", true, "en", "u", emptySet(), Level.BEGINNER,
            dayLanguages = dayLanguages, dayTimes = dayTimes, levels = levels)

    @Before
    fun english() {
        // greeting and i18n switch I18n.code, so each test starts again from English.
        I18n.code = I18n.EN
    }

    @Test
    fun schedule() {
        // An entry needs a numeric key and a non-empty value. "x=de", "3=" and a bare "5" are
        // dropped. A repeated key keeps the later value, so 2=ja replaces 2=fr.
        assertEquals(mapOf(2 to "ja", 4 to "es"), Schedule.decode("2=fr;x=de;3=;4=es;2=ja;5"))
        // Output is sorted by key. An entry whose value is only blank, like 2 to " ", is left out.
        assertEquals("1=en;3=de", Schedule.encode(mapOf(3 to "de", 1 to "en", 2 to " ")))
        // Decoding keeps minutes 0 to 1439 only. 1440 and -1 are dropped, while 0 and 1439
        // survive.
        assertEquals(mapOf(1 to 450, 4 to 0, 5 to 1439),
            Schedule.decodeTimes("1=450;2=1440;3=-1;4=0;x=5;5=1439;6"))
        // Encoding sorts the entries but does not range-check them, so 2000 is still written out.
        assertEquals("1=30;2=2000", Schedule.encodeTimes(mapOf(2 to 2000, 1 to 30)))
        // Monday's 450 minutes gives 7:30. Tuesday has no entry and takes the weekday 7:15.
        // Saturday's 1500 is out of range and is dropped, so Saturday, like Sunday, takes the
        // weekend 9:30.
        val s = settings(dayTimes = "${Calendar.MONDAY}=450;${Calendar.SATURDAY}=1500")
        assertEquals(7 to 30, Schedule.timeFor(s, Calendar.MONDAY))
        assertEquals(7 to 15, Schedule.timeFor(s, Calendar.TUESDAY))
        assertEquals(9 to 30, Schedule.timeFor(s, Calendar.SATURDAY))
        assertEquals(9 to 30, Schedule.timeFor(s, Calendar.SUNDAY))
        // Day 2 takes fr. Day 3's empty value is dropped, so it falls back to the settings
        // language en.
        val l = settings(dayLanguages = "2=fr;3=")
        assertEquals("fr", Schedule.languageFor(l, 2))
        assertEquals("en", Schedule.languageFor(l, 3))
    }

    @Test
    fun level() {
        // An unknown value, an empty key, a missing "=" and an upper-case "ADVANCED" are all
        // dropped, so level names must match exactly.
        assertEquals(mapOf("a" to Level.BEGINNER, "e" to Level.ADVANCED),
            Level.decode("a=beginner;b=bogus;=advanced;c;d=ADVANCED;e=advanced"))
        assertEquals("a=beginner;b=advanced", Level.encode(mapOf("b" to Level.ADVANCED, "a" to Level.BEGINNER)))
        // These points pin down mismatch. BEGINNER gives 10 at 65 and 0 at 85; ADVANCED gives 10
        // at 45 and 0 at 25; INTERMEDIATE gives 10 at both 45 and 65.
        assertEquals(10.0, Level.BEGINNER.mismatch(65.0), 1e-9)
        assertEquals(0.0, Level.BEGINNER.mismatch(85.0), 1e-9)
        assertEquals(10.0, Level.ADVANCED.mismatch(45.0), 1e-9)
        assertEquals(0.0, Level.ADVANCED.mismatch(25.0), 1e-9)
        assertEquals(10.0, Level.INTERMEDIATE.mismatch(45.0), 1e-9)
        assertEquals(10.0, Level.INTERMEDIATE.mismatch(65.0), 1e-9)
        // A score of 1 gives BEGINNER, 2 and 3 give INTERMEDIATE, and 4 gives ADVANCED.
        assertEquals(listOf(Level.BEGINNER, Level.INTERMEDIATE, Level.INTERMEDIATE, Level.ADVANCED),
            (1..4).map { Level.fromScore(it) })
        // Level.of is case-sensitive. A capitalised or null key falls back to INTERMEDIATE.
        assertEquals(Level.INTERMEDIATE, Level.of("Advanced"))
        assertEquals(Level.INTERMEDIATE, Level.of(null))
        assertEquals(Level.ADVANCED, Level.of("advanced"))
        // levelFor uses the levels map when it has the language and the level field otherwise.
        // withLevel returns a copy with the map re-encoded in sorted order and leaves s unchanged.
        val s = settings(levels = "fr=advanced")
        assertEquals(Level.ADVANCED, s.levelFor("fr"))
        assertEquals(Level.BEGINNER, s.levelFor("de"))
        assertEquals("de=intermediate;fr=advanced", s.withLevel("de", Level.INTERMEDIATE).levels)
        assertEquals("fr=beginner", s.withLevel("fr", Level.BEGINNER).levels)
        assertEquals("fr=advanced", s.levels)
    }

    @Test
    fun keyWords() {
        // Matches ignore case and allow endings: "decided", "Deciding", "decides" and, for
        // "Quick", "Quickly". A longer word that only contains the stem, like "undecided", is not
        // a match. The first matching sentence wins. Japanese text is split at "。". On its own,
        // "Decide." is not returned but "Decides." is.
        val decide = Word("decide", "결정")
        fun sentence(text: String, w: Word = decide) = KeyWords.sentenceFor(text, w)
        assertEquals("She decided it.", sentence("She decided it."))
        assertEquals("Deciding is hard.", sentence("Deciding is hard."))
        assertEquals("He decides now.", sentence("He decides now."))
        assertEquals("Quickly we ran.", sentence("Quickly we ran.", Word("Quick", "")))
        assertNull(sentence("It was undecided. Decidedly so."))
        assertEquals("今日は会議があります。", sentence("はい。今日は会議があります。", Word("会議", "")))
        assertEquals("The decide one.", sentence("No match here. The decide one. Decide again."))
        assertNull(sentence("Decide. Long ago."))
        assertEquals("Decides.", sentence("Decides. Long ago."))
        // The sentence is 7 + 253 + 1 = 261 characters and is rejected. Removing one character
        // gives 260, which is returned, so 260 is the longest sentence accepted.
        val long = "decide " + "a".repeat(253) + "."
        assertNull(sentence(long))
        assertEquals(260, sentence(long.removeRange(7, 8))?.length)
        // Words found in the text, "decided" and the Japanese word, always come first, in any
        // order. The remaining vocabulary fills up to five. "ran" does not count as a match for
        // "run".
        val vocab = listOf(Word("apple", ""), decide, Word("pear", ""), Word("会議", ""), Word("run", ""))
        val text = "The board decided; 会議 ran long."
        repeat(5) {
            val picked = KeyWords.fromArticle(text, vocab, 5, Random(it))
            assertEquals(setOf(decide, vocab[3]), picked.take(2).toSet())
            assertEquals(vocab.toSet(), picked.toSet())
        }
        // Empty vocabulary gives an empty list. The call omits the Random argument.
        assertEquals(emptyList<Word>(), KeyWords.fromArticle(text, emptyList(), 3))
    }

    @Test
    fun news() {
        // Item One has an image enclosure followed by two MP3s; only the first audio URL is kept
        // and switched to https. Two's enclosure has no type and passes on its /audio/ path. Its
        // "http" path segment becomes "https". The untitled item is skipped. The HTML description
        // is cleaned to "Hi there now".
        val rss = """<?xml version="1.0"?><rss><channel><title>Channel</title>
            <item><title>One</title><description><![CDATA[<p>Hi&nbsp;there</p>
              now]]></description>
              <enclosure url="http://c/pic.jpg" type="image/jpeg"/>
              <enclosure url="http://c/a.mp3" type="audio/mpeg"/>
              <enclosure url="http://c/b.mp3" type="audio/mpeg"/></item>
            <item><title>Two</title><enclosure url="http://h/proto/http/x/audio/1?s=a.jpg"/></item>
            <item><description>untitled</description></item>
            <item><title>Three</title></item></channel></rss>"""
        fun parse(limit: Int) = News.parse(ByteArrayInputStream(rss.toByteArray()), limit)
        assertEquals(listOf(Article("One", "Hi there now", "https://c/a.mp3"),
            Article("Two", "", "https://h/proto/https/x/audio/1?s=a.jpg"), Article("Three", "", null)),
            parse(10))
        // The limit caps the number of articles returned.
        assertEquals(listOf("One"), parse(1).map { it.title })
        // Tags are stripped and each entity is decoded once, so "&amp;lt;" stays as "&lt;". Runs
        // of whitespace collapse to one space and the ends are trimmed.
        assertEquals("a \"q\" '' <>& &lt; z",
            News.clean("<b>a</b>&nbsp;&quot;q&quot; &#39;&apos; &lt;&gt;&amp; &amp;lt;\n\t z "))
        // The file extension is checked without regard to case and ignoring the query string, and
        // a /audio/ path also counts. An .mp3 or /audio that appears only in the query does not.
        assertTrue(News.isAudioUrl("https://x/a.MP3?sig=1"))
        assertTrue(News.isAudioUrl("https://x/a.ogg"))
        assertTrue(News.isAudioUrl("https://x/audio/123"))
        assertFalse(News.isAudioUrl("https://x/file?f=a.mp3&p=/audio"))
        assertEquals("https://a/proto/https/b/c", News.secureAudioUrl("http://a/proto/http/b/c"))
        assertEquals("https://a/http://b", News.secureAudioUrl("https://a/http://b"))
    }

    @Test
    fun feeds() {
        fun f(lang: String, label: String, url: String, audio: String = "") =
            """{"lang":"$lang","langLabel":"$label","locale":"l","outlet":"O","section":"S","url":"$url"$audio}"""
        // A feed with no audio key gets false. Every other key is required: a feed with only lang
        // throws JSONException.
        val all = Feeds.parse("[${f("en", "English", "u1", ",\"audio\":true")},${f("fr", "French", "u2")}," +
            "${f("en", "Eng2", "u3")}]")
        assertEquals(listOf(true, false, false), all.map { it.audio })
        assertEquals(Feed("en", "Eng2", "l", "O", "S", "u3"), all[2])
        // Each language is listed once, with the label of its first feed, so English wins over
        // Eng2.
        assertEquals(listOf("en" to "English", "fr" to "French"), Feeds.languages(all))
        assertThrows(JSONException::class.java) { Feeds.parse("[{\"lang\":\"en\"}]") }
        // An exact language and URL match returns that feed. A URL from another language returns
        // the first feed of the requested language. An unknown language matches by URL. "EN" with
        // an unknown URL gets the first feed. An empty list gives null.
        assertSame(all[2], Feeds.resolve(all, "en", "u3"))
        assertSame(all[1], Feeds.resolve(all, "fr", "u3"))
        assertSame(all[2], Feeds.resolve(all, "de", "u3"))
        assertSame(all[0], Feeds.resolve(all, "EN", "zz"))
        assertNull(Feeds.resolve(emptyList(), "en", "u1"))
    }

    @Test
    fun stats() {
        // Dates d001 to d090 are already full. Adding d091 keeps 90 days, newest first, so d001
        // falls off and d002 is last.
        val old = (1..90).map { DayStat("d%03d".format(it)) }
        val kept = Stats.merge(old, "d091") { it.copy(fired = it.fired + 1) }
        assertEquals(90, kept.size)
        assertEquals(DayStat("d091", fired = 1), kept.first())
        assertEquals("d002", kept.last().date)
        // Merging into an existing date updates that day and moves it to the front.
        assertEquals(listOf(DayStat("b", fired = 3), DayStat("a")),
            Stats.merge(listOf(DayStat("a"), DayStat("b", fired = 2)), "b") { it.copy(fired = it.fired + 1) })
        // The round trip keeps every field, including a null fb. A JSON object with only a date
        // decodes with default values.
        val days = listOf(DayStat("b", 1, 2, 3, 4, 5, -1, "news", "fr"), DayStat("a", fb = null))
        assertEquals(days, Stats.decode(Stats.encode(days)))
        assertEquals(listOf(DayStat("x")), Stats.decode("""[{"date":"x"}]"""))
        // The second argument, 5, is passed to suggestions with every set of days.
        fun tips(vararg d: DayStat) = Stats.suggestions(d.toList(), 5)
        assertEquals(listOf("No data yet. A few mornings of alarms will fill this in."), tips())
        assertEquals(listOf("No signals. The current setup is working."),
            tips(DayStat("a", fired = 1, wrong = 5, rest = 1, passed = 4, fb = 0)))
        assertEquals(listOf("You average a snooze every morning (1 over 1). Try a 15–30 min later alarm."),
            tips(DayStat("a", snooze = 1), DayStat("b")))
        // 25 wrong answers over four fired days average 6.25, shown as 6 a day. That is more than
        // 5, so the easier-level tip appears.
        assertEquals(listOf("More wrong answers than questions (6/day). Fewer words or an easier level."),
            tips(DayStat("a", fired = 1, wrong = 25), DayStat("b", fired = 1), DayStat("c", fired = 1),
                DayStat("d", fired = 1)))
        assertEquals(listOf("2 rest-days recently. The content may be heavy — meditation mode or a shorter channel?"),
            tips(DayStat("a", rest = 1), DayStat("b", rest = 1)))
        assertEquals(listOf("Morning feedback trends negative. Time to try a different channel or wake mode."),
            tips(DayStat("a", fb = -1), DayStat("b", fb = 0), DayStat("c")))
        assertEquals(listOf("5 passes, zero snoozes — it fits. Maybe one more word?"),
            tips(DayStat("a", fired = 1, passed = 5)))
    }

    @Test
    fun wordLog() {
        // The same date and language merge by English word. "y" with a new meaning is ignored and
        // "z" is added. Entries come back newest date first.
        val a = Word("a", "ka")
        val y = Word("y", "ky")
        val old = listOf(DayLog("2026-04-21", "en", listOf(a)), DayLog("2026-04-22", "fr", listOf(Word("x", "kx"), y)),
            DayLog("2026-04-22", "en", listOf(a)))
        val merged = WordLog.merge(old, "2026-04-22", "fr", listOf(Word("y", "other"), Word("z", "kz")))
        assertEquals(listOf(DayLog("2026-04-22", "en", listOf(a)),
            DayLog("2026-04-22", "fr", listOf(Word("x", "kx"), y, Word("z", "kz"))), old[0]), merged)
        // keepEntries = 2 keeps only the two newest entries after the merge.
        assertEquals(listOf(DayLog("2026-04-23", "en", listOf(a)), merged[0]),
            WordLog.merge(merged, "2026-04-23", "en", listOf(a), keepEntries = 2))
        assertEquals(merged, WordLog.decode(WordLog.encode(merged)))
        // A JSON entry with no language decodes as en.
        assertEquals(listOf(DayLog("d", "en", listOf(a))),
            WordLog.decode("""[{"date":"d","words":[{"en":"a","ko":"ka"}]}]"""))
    }

    @Test
    fun sky() {
        // Sky.colours takes minutes of the day and wraps every 1440, so 1440 + 450 equals 450. At
        // 23:59 the first colour's red channel is below 0x0A.
        assertEquals(0xFF5B4B8A.toInt() to 0xFFE8836B.toInt(), Sky.colours(360))
        assertEquals(0xFFCC8F66.toInt() to 0xFFF3BC82.toInt(), Sky.colours(450))
        assertEquals(Sky.colours(450), Sky.colours(1440 + 450))
        val late = Sky.colours(1439).first
        assertTrue((late shr 16 and 0xFF) < 0x0A)
        // Hour bands: 3 is dead of night, 4 to 5 before dawn, 6 to 7 early morning, 8 to 10
        // morning, 11 to 16 midday, 17 to 19 sunset, and 20 onwards, up to 24, night.
        assertEquals(listOf("Dead of night", "Before dawn", "Before dawn", "Early morning", "Early morning",
            "Morning", "Morning", "Midday", "Midday", "Sunset", "Sunset", "Night", "Night"),
            listOf(3, 4, 5, 6, 7, 8, 10, 11, 16, 17, 19, 20, 24).map { Sky.label(it) })
        assertEquals(listOf("🌙", "🌅", "🌅", "☀️", "☀️", "🌇", "🌇", "🌙"),
            listOf(4, 5, 7, 8, 16, 17, 19, 20).map { Sky.glyph(it) })
    }

    @Test
    fun greeting() {
        // clear() leaves only the date and hour set. The first assertion pins the date to day 100
        // of the year.
        fun at(hour: Int) = Calendar.getInstance().apply { clear(); set(2026, Calendar.APRIL, 10, hour, 0) }
        assertEquals(100, at(7).get(Calendar.DAY_OF_YEAR))
        // With no name, 4 and 21 get the same line, 17 and 20 share one, and 5 and 11 each have
        // their own.
        assertEquals(listOf("See you at the alarm", "The words are up early too", "A word with lunch?",
            "Long day? Nicely done", "Long day? Nicely done", "See you at the alarm"),
            listOf(4, 5, 11, 17, 20, 21).map { Greeting.line("", at(it)) })
        // Hours 5 and 10 give the same line for a name. A name is added after a comma. The next
        // day, at the same hour, gives another line.
        assertEquals(Greeting.line("Ana", at(5)), Greeting.line("Ana", at(10)))
        assertEquals("The words are up early too, Ana", Greeting.line("Ana", at(7)))
        assertEquals("Sleep well, Ana?", Greeting.line("Ana", at(7).apply { add(Calendar.DATE, 1) }))
        I18n.code = I18n.KO
        assertEquals("오늘의 단어가 기다리고 있어요, Ana님", Greeting.line("Ana", at(7)))
        I18n.code = I18n.JA
        assertEquals("単語も起きて待っていますよ、Anaさん", Greeting.line("Ana", at(7)))
        I18n.code = I18n.ES
        assertEquals("Las palabras ya están despiertas, Ana", Greeting.line("Ana", at(7)))
    }

    @Test
    fun weather() {
        // A missing is_day counts as day. Bad JSON returns null instead of throwing.
        assertEquals(WeatherNow(21.4, 0, true),
            Weather.parse("""{"current":{"temperature_2m":21.4,"weather_code":0}}"""))
        assertEquals(WeatherNow(-2.0, 3, false),
            Weather.parse("""{"current":{"temperature_2m":-2,"weather_code":3,"is_day":0}}"""))
        assertNull(Weather.parse("{bad"))
        assertEquals("🌙", Weather.glyph(0, false))
        assertEquals("☁️", Weather.glyph(3, true))
        val now = WeatherNow(21.4, 0, true)
        // 21.4°C rounds to 21. In Fahrenheit, 21.4 × 9/5 + 32 = 70.52, which rounds to 71. -2.6
        // rounds to -3. The unknown code 42 shows a thermometer and a dash.
        assertEquals("☀️ 21°C · Clear", Weather.line(now, false))
        assertEquals("☀️ 71°F · Clear", Weather.line(now, true))
        assertEquals("🌡️ -3°C · ―", Weather.line(WeatherNow(-2.6, 42, false), false))
    }

    @Test
    fun i18n() {
        // Only the exact lower-case codes are kept. Null, "fr" and "KO" all become system.
        assertEquals(listOf("system", "system", "system", "study", "ko", "en", "ja", "es"),
            listOf(null, "fr", "KO", "study", "ko", "en", "ja", "es").map { I18n.normalize(it) })
        val locale = Locale.getDefault()
        val study = I18n.studyLang
        // SYSTEM follows the default locale: Japan gives ja and France falls back to en. STUDY
        // follows studyLang when it is supported (es), else en. The finally block restores the JVM
        // locale and studyLang, because both outlive this test.
        try {
            I18n.code = I18n.SYSTEM
            Locale.setDefault(Locale.JAPAN)
            assertEquals("ja", I18n.lang)
            Locale.setDefault(Locale.FRANCE)
            assertEquals("en", I18n.lang)
            I18n.code = I18n.STUDY
            I18n.studyLang = "es"
            assertEquals("es", I18n.lang)
            I18n.studyLang = "fr"
            assertEquals("en", I18n.lang)
            I18n.code = I18n.KO
            assertEquals("ko", I18n.lang)
        } finally {
            Locale.setDefault(locale)
            I18n.studyLang = study
        }
        // In Korean, t returns its first argument. In English it returns the second. In Japanese
        // it looks the Korean key up and returns the English argument when no entry is found. td
        // returns its key when it has no English entry, and in Japanese it gives "World" for the
        // key shown.
        assertEquals("확인", t("확인", "Done"))
        assertEquals("세계", td("세계"))
        I18n.code = I18n.EN
        assertEquals("Done", t("확인", "Done"))
        assertEquals("World", td("세계"))
        assertEquals("없음?", td("없음?"))
        I18n.code = I18n.JA
        assertEquals("OK", t("확인", "Done"))
        assertEquals("Fallback", t("없는 말", "Fallback"))
        assertEquals("World", td("세계"))
    }

    /**
     * Depth-first: returns the first TextView whose text equals s exactly.
     */
    private fun find(v: View, s: String): View? = when {
        v is TextView && v.text.toString() == s -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), s) }
        else -> null
    }

    /**
     * Climbs from the label to the nearest parent with a click listener, so tapping a label inside
     * a clickable row works. Idling the looper afterwards runs any posted work, such as the
     * dismissal.
     */
    private fun tap(d: Dialog, s: String) {
        var v = find(d.window!!.decorView, s)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sheet() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun latest() = ShadowDialog.getLatestDialog()!!
        var picked = -1
        // The tick of an option is the second child of the row that holds its label. Alpha is 1 on
        // the chosen index 0 and 0 elsewhere. Tapping B reports index 1 and closes the sheet.
        Sheet.choose(act, "T", listOf("A", "B", "C"), 0) { picked = it }
        shadowOf(Looper.getMainLooper()).idle()
        val one = latest()
        fun tick(s: String) = ((find(one.window!!.decorView, s)!!.parent as ViewGroup).getChildAt(1)).alpha
        assertEquals(1f, tick("A"), 0f)
        assertEquals(0f, tick("B"), 0f)
        tap(one, "B")
        assertEquals(1, picked)
        assertFalse(one.isShowing)

        // chooseMany toggles the caller's own array in place and stays open. Done passes that same
        // array to the callback and closes the sheet.
        val checked = booleanArrayOf(true, false)
        var done: BooleanArray? = null
        Sheet.chooseMany(act, "M", listOf("A", "B"), checked) { done = it }
        shadowOf(Looper.getMainLooper()).idle()
        val many = latest()
        tap(many, "A")
        tap(many, "B")
        assertEquals(listOf(false, true), checked.toList())
        assertTrue(many.isShowing)
        assertNull(done)
        tap(many, "Done")
        assertSame(checked, done)
        assertFalse(many.isShowing)

        var confirmed = false
        // The callback runs only when Done is tapped, and the sheet then closes.
        Sheet.custom(act, "C", TextView(act).apply { text = "body" }) { confirmed = true }
        shadowOf(Looper.getMainLooper()).idle()
        val custom = latest()
        assertFalse(confirmed)
        tap(custom, "Done")
        assertTrue(confirmed)
        assertFalse(custom.isShowing)
    }

    /**
     * Measured at exactly 1000 by 100, the view still reports a height of 68dp. It is pressed at x
     * = 50, dragged to x and released. The result tells whether onDone ran.
     */
    private fun slide(x: Float, down: Float? = 50f): Boolean {
        var done = false
        val v = SlideToStop(app).apply { onDone = { done = true } }
        v.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        assertEquals(1000, v.measuredWidth)
        assertEquals(dp(app, 68), v.measuredHeight)
        v.layout(0, 0, 1000, 100)
        fun ev(action: Int, at: Float) = MotionEvent.obtain(0, 0, action, at, 50f, 0)
        if (down != null) assertTrue(v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, down)))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x))
        shadowOf(Looper.getMainLooper()).idle()
        return done
    }

    @Test
    fun slideToStop() {
        // Releasing at 830 of 1000 completes the slide but 800 does not. A drag with no press, or
        // one pressed at 980 instead of 50, never counts.
        assertTrue(slide(830f))
        assertFalse(slide(800f))
        assertFalse(slide(990f, down = null))
        assertFalse(slide(985f, down = 980f))
    }
}
