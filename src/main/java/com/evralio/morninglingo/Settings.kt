package com.evralio.morninglingo

/**
 * Fields with defaults can be left out when constructing, so only the first ten must be supplied.
 */
data class Settings(
    val hour: Int,
    val minute: Int,
    val weekendHour: Int,
    val weekendMinute: Int,
    val mode: String,
    val enabled: Boolean,
    val language: String,
    val feedUrl: String,
    val topics: Set<String>,
    val level: Level,
    val wordCount: Int = 5,
    val fahrenheit: Boolean = false,
    /** Per-weekday language overrides, encode/decode in [Schedule]. Empty = everyone uses [language]. */
    val dayLanguages: String = "",
    /** Language→[Level] overrides; empty = every language uses [level]. */
    val levels: String = "",
    /** Per-day delivery times (see [Schedule.encodeTimes]); empty = use the
     *  weekday/weekend pair above. */
    val dayTimes: String = "",
    /** Morning sound; defaults to `rain`. */
    val sound: String = "rain",
    /** Music app to open; empty by default. */
    val musicApp: String = "",
    /** Search query handed to the music app. */
    val musicQuery: String = "",
    /** Interface language; defaults to "system". */
    val appLanguage: String = "system",
    val userName: String = "",
    /** Hours until the saved-word review reminder. */
    val reviewHours: Int = 4,
    /** Saved words, encoded. */
    val savedWords: String = ""
) {
    /**
     * An empty language means no language has been picked yet.
     */
    val hasChosenLanguage: Boolean get() = language.isNotEmpty()

    /** The difficulty for a given teaching language, falling back to the global default. */
    fun levelFor(lang: String): Level =
        Level.decode(levels)[lang] ?: level

    /**
     * Returns a new Settings, leaving this one unchanged; an existing override for lang is
     * replaced, and other languages keep their levels.
     */
    fun withLevel(lang: String, value: Level): Settings =
        copy(levels = Level.encode(Level.decode(levels) + (lang to value)))
}
