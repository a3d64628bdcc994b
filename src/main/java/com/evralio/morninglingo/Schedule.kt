package com.evralio.morninglingo

import java.util.Calendar

/** Which day uses which teaching language, and at what time. */
object Schedule {
    /**
     * Days in display order, Monday first, keyed by [java.util.Calendar]'s
     * day-of-week numbers (SUNDAY = 1 … SATURDAY = 7), with localized short names.
     */
    val DAYS: List<Pair<Int, String>>
        get() = listOf(
            Calendar.MONDAY to t("월", "Mon"),
            Calendar.TUESDAY to t("화", "Tue"),
            Calendar.WEDNESDAY to t("수", "Wed"),
            Calendar.THURSDAY to t("목", "Thu"),
            Calendar.FRIDAY to t("금", "Fri"),
            Calendar.SATURDAY to t("토", "Sat"),
            Calendar.SUNDAY to t("일", "Sun")
        )

    /**
     * Parses "day=lang;…"; entries with a non-numeric day or blank language are skipped, and a
     * repeated day keeps its last value.
     */
    fun decode(raw: String): Map<Int, String> = raw.split(";")
        .mapNotNull { pair ->
            val parts = pair.split("=")
            val day = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val lang = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            day to lang
        }
        .toMap()

    /**
     * Blank languages are dropped, so an empty entry clears that day's override; keys sort for a
     * stable string, e.g. "1=en;2=fr".
     */
    fun encode(map: Map<Int, String>): String = map.entries
        .filter { it.value.isNotBlank() }
        .sortedBy { it.key }
        .joinToString(";") { "${it.key}=${it.value}" }

    /** The language a day uses, falling back to the default when unassigned. */
    fun languageFor(s: Settings, dayOfWeek: Int): String =
        decode(s.dayLanguages)[dayOfWeek]?.takeIf { it.isNotBlank() } ?: s.language

    /**
     * The day comes from the device's default time zone, so the same instant can map to different
     * days on different devices.
     */
    fun languageToday(s: Settings, now: Long = System.currentTimeMillis()): String {
        val today = Calendar.getInstance().apply { timeInMillis = now }
        return languageFor(s, today.get(Calendar.DAY_OF_WEEK))
    }

    /** Per-day delivery times, stored as minutes-of-day (`day=minutes;…`). */
    fun decodeTimes(raw: String): Map<Int, Int> = raw.split(";")
        .mapNotNull { pair ->
            val parts = pair.split("=")
            // Minutes outside 0 to 1439 are rejected, so a bad entry falls back to the block time
            // instead of an impossible hour.
            val day = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val minutes = parts.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 0 until 24 * 60 } ?: return@mapNotNull null
            day to minutes
        }.toMap()

    /**
     * Values are written unchecked; only decodeTimes enforces the 0 to 1439 range.
     */
    fun encodeTimes(map: Map<Int, Int>): String = map.entries
        .sortedBy { it.key }
        .joinToString(";") { "${it.key}=${it.value}" }

    /**
     * The delivery time for a day: its own when set, otherwise the shared time
     * of that day's block (weekend/weekday).
     */
    fun timeFor(s: Settings, dayOfWeek: Int): Pair<Int, Int> {
        // Splits minutes-of-day into hour and minute, e.g. 450 becomes 7 to 30.
        decodeTimes(s.dayTimes)[dayOfWeek]?.let { return it / 60 to it % 60 }
        // Saturday and Sunday use the weekend pair; every other day uses hour and minute.
        return if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            s.weekendHour to s.weekendMinute
        } else {
            s.hour to s.minute
        }
    }
}
