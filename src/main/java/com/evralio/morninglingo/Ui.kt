/*
 * Builds the views for screens made in code: scrolling columns, cards, text in a few styles and
 * rounded pill buttons. Every colour comes from Theme, in a dark palette when the context is
 * AlarmActivity and a light one otherwise. A screen sets the ScrollView from column as its content
 * and adds cards, texts and buttons to the inner LinearLayout. card and pillButton set
 * LinearLayout.LayoutParams, so they are meant to go into such a column. Every size is given in dp
 * and converted to pixels at the screen's density by dp().
 */
package com.evralio.morninglingo

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

// View builders shared by the screens built in code; colours come from Theme by isNight.

fun dp(context: Context, n: Int): Int = (n * context.resources.displayMetrics.density).roundToInt()

/**
 * This extension and the top-level dp both compile to a static dp(Context, Int), so it needs
 * another JVM name. For example, at density 2.625, dp(20) is 52.5, which roundToInt turns into 53
 * pixels.
 */
@JvmName("dpOf")
fun Context.dp(n: Int): Int = dp(this, n)

/** The alarm screen is always dark; the main screen is light. */
fun isNight(context: Context): Boolean = context is AlarmActivity

/**
 * isNight only tests for AlarmActivity, so every other context, including the application context,
 * gets the light palette.
 */
private fun Context.labelColour() = if (isNight(this)) Theme.NIGHT_LABEL else Theme.LABEL
private fun Context.secondaryColour() = if (isNight(this)) Theme.NIGHT_SECONDARY else Theme.SECONDARY
private fun Context.cardColour() = if (isNight(this)) Theme.NIGHT_CARD else Theme.CARD

/** A full-screen scrolling column; views go into the returned LinearLayout. */
fun Context.column(center: Boolean = false): Pair<ScrollView, LinearLayout> {
    // The content column: 20dp padding at the sides and 32dp at the top and bottom.
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Only children are centred horizontally. Vertical placement still runs from the top.
        if (center) gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(20), dp(32), dp(20), dp(32))
    }
    val scroll = ScrollView(this).apply {
        // The page background is painted on the ScrollView, so it also covers the area below short
        // content.
        setBackgroundColor(if (isNight(this@column)) Theme.NIGHT_BG else Theme.BG)
        // Makes the column at least as tall as the visible area when its content is shorter.
        isFillViewport = true
        addView(col)
    }
    // The ScrollView goes on screen; callers add their views to the LinearLayout.
    return scroll to col
}

fun Context.card(center: Boolean = false) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    if (center) gravity = Gravity.CENTER_HORIZONTAL
    // The card's fill follows the same palette choice as the text colours.
    background = Theme.rounded(cardColour())
    setPadding(dp(20), dp(18), dp(20), dp(18))
    // The 12dp top margin spaces stacked cards apart. These params are LinearLayout params, so the
    // parent should be a LinearLayout.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
}

/**
 * sizeSp goes to TextView.textSize, which treats the number as scaled pixels.
 */
private fun Context.text(text: String, sizeSp: Float, colour: Int, center: Boolean, bold: Boolean) =
    TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(colour)
        // Passing the current typeface keeps its family and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
        if (center) gravity = Gravity.CENTER_HORIZONTAL
    }

fun Context.largeTitle(text: String, center: Boolean = false) =
    text(text, 30f, labelColour(), center, bold = true)

fun Context.secondaryText(text: String, sizeSp: Float, center: Boolean = false) =
    text(text, sizeSp, secondaryColour(), center, bold = false)

fun Context.bodyText(text: String, sizeSp: Float, center: Boolean = false, bold: Boolean = false) =
    text(text, sizeSp, labelColour(), center, bold)

/**
 * 24dp of top padding sets a header apart from the group above it. The secondary colour keeps it
 * quieter than body text.
 */
fun Context.groupHeader(text: String, center: Boolean = false) =
    text(text, 13f, secondaryColour(), center, bold = true).apply { setPadding(dp(4), dp(24), dp(4), dp(2)) }

/** A rounded button; a disabled one greys out. */
fun Context.pillButton(text: String, primary: Boolean = false, center: Boolean = false,
                       onClick: () -> Unit): Button {
    val night = isNight(this)
    // A non-primary button uses the card fill. A primary one uses the accent of the palette in
    // use.
    val fill = when {
        !primary -> cardColour()
        night -> Theme.NIGHT_ACCENT
        else -> Theme.ACCENT
    }
    // The ink is chosen to contrast with the fill. A primary button at night reuses the night
    // background colour as its text colour.
    val ink = when {
        !primary -> labelColour()
        night -> Theme.NIGHT_BG
        else -> Theme.ON_ACCENT
    }
    // A ColorStateList takes the first entry that matches. The disabled state must therefore come
    // first, because the empty array matches every state.
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
    return Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 16f
        // A disabled button shows secondary text. Otherwise it shows the ink picked above.
        setTextColor(ColorStateList(states, intArrayOf(secondaryColour(), ink)))
        background = GradientDrawable().apply {
            cornerRadius = Theme.PILL
            // A disabled button turns to the night card colour in the dark palette, or to the
            // separator colour in the light one.
            color = ColorStateList(states, intArrayOf(if (night) Theme.NIGHT_CARD else Theme.SEPARATOR, fill))
        }
        setPadding(dp(20), dp(14), dp(20), dp(14))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
            if (center) gravity = Gravity.CENTER_HORIZONTAL
        }
        pressable()
        // onClick is called without the View argument.
        setOnClickListener { onClick() }
    }
}
