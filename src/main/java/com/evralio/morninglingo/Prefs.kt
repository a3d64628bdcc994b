/*
 * Reads and writes the whole Settings record to one private SharedPreferences file, one key per
 * field, with a default for every key a fresh install lacks. load and save are a round trip, so
 * rememberWords rewrites every setting just to change savedWords, and recallWords parses that text
 * back into words. The snooze counter lives in the same file but outside Settings; it is read and
 * written directly, and save never touches it.
 */
package com.evralio.morninglingo

import android.content.Context

/** Settings and small alarm state, kept in SharedPreferences "morninglingo" under the field names. */
object Prefs {
    private const val NAME = "morninglingo"
    /**
     * Used only when no topic set was ever stored. A saved empty set is not null, so it comes back
     * empty and does not fall back to these four.
     */
    private val ALL_TOPICS = setOf("core", "business", "tech", "news")

    /**
     * Every accessor opens the same file by name, so load, save and the snooze counter all see one
     * store.
     */
    private fun sp(c: Context) = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** A first start has no language yet, so [Settings.hasChosenLanguage] is false. */
    fun load(c: Context): Settings = sp(c).run {
        // Each getter supplies the value a first start should see, for example 07:00 on weekdays
        // and 09:00 at weekends. topics is copied with toSet so the result does not share the set
        // the framework returned. level is stored as its key string and mapped back through
        // Level.of, which gives a default for null or an unknown key.
        Settings(
            hour = getInt("hour", 7),
            minute = getInt("minute", 0),
            weekendHour = getInt("weekendHour", 9),
            weekendMinute = getInt("weekendMinute", 0),
            mode = getString("mode", "news") ?: "news",
            enabled = getBoolean("enabled", true),
            language = getString("language", "") ?: "",
            feedUrl = getString("feedUrl", "") ?: "",
            topics = getStringSet("topics", null)?.toSet() ?: ALL_TOPICS,
            level = Level.of(getString("level", null)),
            wordCount = getInt("wordCount", 5),
            fahrenheit = getBoolean("fahrenheit", false),
            dayLanguages = getString("dayLanguages", "") ?: "",
            levels = getString("levels", "") ?: "",
            dayTimes = getString("dayTimes", "") ?: "",
            sound = getString("sound", "rain") ?: "rain",
            musicApp = getString("musicApp", "") ?: "",
            musicQuery = getString("musicQuery", "") ?: "",
            appLanguage = getString("appLanguage", I18n.SYSTEM) ?: I18n.SYSTEM,
            userName = getString("userName", "") ?: "",
            reviewHours = getInt("reviewHours", 4),
            savedWords = getString("savedWords", "") ?: "",
        )
    }

    /**
     * Writes every Settings field in one editor. apply updates the in-memory store at once and
     * writes to disk in the background, so a load straight after sees the new values. The snooze
     * counter is not in this editor and keeps its value.
     */
    fun save(c: Context, s: Settings) {
        sp(c).edit()
            .putInt("hour", s.hour).putInt("minute", s.minute)
            .putInt("weekendHour", s.weekendHour).putInt("weekendMinute", s.weekendMinute)
            .putString("mode", s.mode).putBoolean("enabled", s.enabled)
            .putString("language", s.language).putString("feedUrl", s.feedUrl)
            .putStringSet("topics", s.topics).putString("level", s.level.key)
            .putInt("wordCount", s.wordCount).putBoolean("fahrenheit", s.fahrenheit)
            .putString("dayLanguages", s.dayLanguages).putString("levels", s.levels)
            .putString("dayTimes", s.dayTimes).putString("sound", s.sound)
            .putString("musicApp", s.musicApp).putString("musicQuery", s.musicQuery)
            .putString("appLanguage", s.appLanguage).putString("userName", s.userName)
            .putInt("reviewHours", s.reviewHours).putString("savedWords", s.savedWords)
            .apply()
    }

    /** Keeps the words of the last passed test, one "word<TAB>meaning" a line. */
    fun rememberWords(c: Context, words: List<Word>) =
        save(c, load(c).copy(savedWords = words.joinToString("\n") { "${it.en}\t${it.ko}" }))

    /**
     * Each line is split at tabs and kept only when there are exactly two parts. For example
     * "decide<TAB>meaning" gives Word("decide", "meaning"). An empty savedWords is one empty line
     * that splits into one part, so it yields an empty list. A word or meaning that contains a tab
     * is dropped.
     */
    fun recallWords(c: Context): List<Word> = load(c).savedWords.lines().mapNotNull { line ->
        line.split("\t").takeIf { it.size == 2 }?.let { Word(it[0], it[1]) }
    }

    /**
     * 0 until setSnoozeCount has run. This counter is outside Settings, so save and load leave it
     * alone.
     */
    fun snoozeCount(c: Context): Int = sp(c).getInt("snoozeCount", 0)

    fun setSnoozeCount(c: Context, n: Int) = sp(c).edit().putInt("snoozeCount", n).apply()
}
