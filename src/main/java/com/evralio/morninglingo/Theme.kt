/*
 * Holds light and night colour constants and corner radii, and builds solid or diagonal-gradient
 * GradientDrawable backgrounds from them.
 */
package com.evralio.morninglingo

import android.graphics.drawable.GradientDrawable

object Theme {
    /**
     * These ARGB literals exceed Int range, so toInt keeps the bits as negative ints.
     */
    const val BG = 0xFFF2F2F7.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val ACCENT = 0xFF5E5CE6.toInt()      // 주조색
    const val ACCENT_SOFT = 0xFFEDECFD.toInt() // accent 연한 배경
    const val ON_ACCENT = 0xFFFFFFFF.toInt()
    const val LABEL = 0xFF1C1C1E.toInt()
    const val SECONDARY = 0xFF8E8E93.toInt()
    const val SEPARATOR = 0xFFE3E3E8.toInt()

    // Night palette.
    const val NIGHT_BG = 0xFF0B1020.toInt()
    const val NIGHT_CARD = 0xFF161C33.toInt()
    const val NIGHT_ACCENT = 0xFF5BE7C4.toInt() // 다크 주조색
    const val NIGHT_LABEL = 0xFFF5F5F7.toInt()
    const val NIGHT_SECONDARY = 0xFF9BA1B8.toInt()

    // Corner radii
    const val RADIUS = 18f // base
    /**
     * Far larger than typical view heights, so corners look fully rounded.
     */
    const val PILL = 999f

    fun rounded(color: Int, radius: Float = RADIUS) = GradientDrawable().apply {
        setColor(color); cornerRadius = radius
    }

    /**
     * Blends top to bottom diagonally from top-left to bottom-right.
     */
    fun gradient(top: Int, bottom: Int, radius: Float = RADIUS) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(top, bottom),
    ).apply { cornerRadius = radius }
}
