package com.evralio.morninglingo

/**
 * The sky, by the hour: a gradient as two stops down the screen, blended
 * between a handful of anchors so it moves smoothly through the day.
 */
object Sky {
    // (hour, top, bottom)
    private val KEYS = listOf(
        Triple(0f, 0xFF070B18.toInt(), 0xFF141C36.toInt()),   // deep night
        Triple(4f, 0xFF1B2450.toInt(), 0xFF41306E.toInt()),
        Triple(6f, 0xFF5B4B8A.toInt(), 0xFFE8836B.toInt()),   // dawn
        Triple(8f, 0xFFF2A65A.toInt(), 0xFFF7D08A.toInt()),
        Triple(11f, 0xFF3E8FE0.toInt(), 0xFFA6D5FF.toInt()),  // day
        Triple(17f, 0xFFE9714B.toInt(), 0xFF7A4E9B.toInt()),  // sunset
        Triple(20f, 0xFF1B1F45.toInt(), 0xFF0A0E1F.toInt()),  // dusk
        Triple(24f, 0xFF070B18.toInt(), 0xFF141C36.toInt()),
    )

    /** Top/bottom colours for a minute-of-day. */
    fun colours(minutesOfDay: Int): Pair<Int, Int> {
        // Wraps minutes into one day before converting; e.g. 450 minutes gives 7.5 hours.
        val h = (minutesOfDay % 1440) / 60f
        // prev is the last anchor at or before h; the 24h anchor closes the loop so 23:59 blends
        // toward night.
        val prev = KEYS.indexOfLast { it.first <= h }.coerceAtLeast(0)
        val next = (prev + 1).coerceAtMost(KEYS.size - 1)
        // Guards against division by zero when prev and next are the same last anchor.
        val span = (KEYS[next].first - KEYS[prev].first).let { if (it > 0f) it else 1f }
        // E.g. 7.5h sits between 6h and 8h, so t = 1.5 / 2 = 0.75.
        val t = ((h - KEYS[prev].first) / span).coerceIn(0f, 1f)
        return blend(KEYS[prev].second, KEYS[next].second, t) to blend(KEYS[prev].third, KEYS[next].third, t)
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // Linear blend of one 8-bit channel; alpha is forced opaque below.
        fun mix(shift: Int) =
            (((a shr shift) and 0xFF) + (((b shr shift) and 0xFF) - ((a shr shift) and 0xFF)) * t)
                .toInt().coerceIn(0, 0xFF)
        return (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /** A glyph to match — just the feeling, not a forecast. */
    fun glyph(hour: Int) = when (hour) {
        in 0..4 -> "🌙"
        in 5..7 -> "🌅"
        in 8..16 -> "☀️"
        in 17..19 -> "🌇"
        else -> "🌙"
    }

    /**
     * Takes a whole hour from 0 to 23; anything outside these ranges falls to Night.
     */
    fun label(hour: Int) = when (hour) {
        in 0..3 -> t("한밤중", "Dead of night")
        in 4..5 -> t("동트기 전", "Before dawn")
        in 6..7 -> t("이른 아침", "Early morning")
        in 8..10 -> t("아침", "Morning")
        in 11..16 -> t("한낮", "Midday")
        in 17..19 -> t("해질녘", "Sunset")
        else -> t("밤", "Night")
    }
}
