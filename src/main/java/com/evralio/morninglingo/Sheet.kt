/*
 * Builds bottom-sheet dialogs. frame creates a bottom-anchored Dialog whose scrollable,
 * top-rounded column already holds a handle and a title, and returns that column. choose,
 * chooseMany and custom each add their option rows or body, and a Done button where there is one,
 * to that column. They then call present, which shows the dialog and slides the column up from
 * below. Option rows come from optionRow, and tick relies on the check mark being the row's second
 * child.
 */
package com.evralio.morninglingo

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Bottom sheets that slide up from the bottom of the screen.
 */
object Sheet {

    /** A single-choice sheet. Picking returns immediately — no OK needed. */
    fun choose(
        activity: Activity,
        title: String,
        options: List<String>,
        selected: Int,
        onPick: (Int) -> Unit,
    ) {
        val (dialog, body) = frame(activity, title)
        options.forEachIndexed { i, label ->
            body.addView(optionRow(activity, label, i == selected) {
                // The tapped index goes to the caller before the sheet closes, and the sheet
                // closes after any single tap.
                onPick(i)
                dialog.dismiss()
            })
        }
        present(dialog, body)
    }

    /**
     * Multiple choice, confirmed with a Done button.
     */
    fun chooseMany(
        activity: Activity,
        title: String,
        options: List<String>,
        checked: BooleanArray,
        onDone: (BooleanArray) -> Unit,
    ) {
        val (dialog, body) = frame(activity, title)
        val rows = ArrayList<LinearLayout>()
        // checked must be at least as long as options, or indexing it here throws.
        options.forEachIndexed { i, label ->
            val row = optionRow(activity, label, checked[i]) {}
            // This replaces the empty listener set in optionRow, so a tap toggles instead of
            // closing the sheet. The haptic is repeated here because the replaced listener no
            // longer runs.
            row.setOnClickListener {
                // The caller's array is changed in place on every tap, before Done is pressed, and
                // onDone receives that same array.
                checked[i] = !checked[i]
                tick(row, checked[i])
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            }
            body.addView(row)
            rows += row
        }
        body.addView(activity.pillButton(t("확인", "Done"), true) {
            onDone(checked)
            dialog.dismiss()
        })
        // Each check mark's alpha is animated to the state held in checked.
        rows.forEachIndexed { i, row -> tick(row, checked[i]) }
        present(dialog, body)
    }

    /**
     * A sheet with a caller-supplied body, confirmed with a Done button.
     */
    fun custom(activity: Activity, title: String, body: View, onConfirm: () -> Unit) {
        val (dialog, shell) = frame(activity, title)
        shell.addView(body)
        shell.addView(activity.pillButton(t("확인", "Done"), true) {
            onConfirm()
            dialog.dismiss()
        })
        present(dialog, shell)
    }

    // ── internals ──────────────────────────────────────────

    private fun frame(context: Activity, title: String): Pair<Dialog, LinearLayout> {
        val corner = dp(context, 28).toFloat()

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(if (isNight(context)) Theme.NIGHT_BG else Theme.BG)
                // The radii run in pairs, clockwise from top-left. Only the first two pairs are
                // 28dp, so the top corners are rounded and the bottom sits square against the
                // screen edge.
                cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
            }
            // The bottom padding (28dp) is larger than the top padding (10dp), leaving space below
            // the last row or button.
            setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 28))
        }

        // the little handle
        body.addView(View(context).apply {
            background = Theme.rounded(Theme.SEPARATOR, Theme.PILL)
            layoutParams = LinearLayout.LayoutParams(dp(context, 38), dp(context, 5)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(context, 14)
            }
        })

        body.addView(TextView(context).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (isNight(context)) Theme.NIGHT_LABEL else Theme.LABEL)
            setPadding(dp(context, 4), 0, 0, dp(context, 8))
        })

        // Transparent window anchored to the bottom, with a light dim behind it.
        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Wrapping the column in a ScrollView lets a long option list scroll inside the window
            // instead of overflowing it.
            setContentView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(body)
            })
            window?.apply {
                // The transparent window background lets the column's rounded drawable show as the
                // sheet's shape.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The window is full width and as tall as its content, and gravity places it at
                // the bottom edge.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
                setDimAmount(0.45f)
            }
        }
        return dialog to body
    }

    /** The smooth slide — it rises from off-screen rather than appearing. */
    private fun present(dialog: Dialog, content: View) {
        dialog.show()
        // The height is only known after layout, so the animation is posted. A 600px column starts
        // 600px lower and eases back to 0 over 260ms.
        content.post {
            content.translationY = content.height.toFloat()
            content.animate().translationY(0f).setDuration(260)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private fun optionRow(context: Activity, label: String, selected: Boolean, onTap: () -> Unit): LinearLayout {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = Theme.rounded(if (isNight(context)) Theme.NIGHT_CARD else Theme.CARD)
            setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8) }
        }
        // The label is child 0. Its zero width with weight 1 takes the spare width, which pushes
        // the check mark to the right end.
        row.addView(TextView(context).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(if (isNight(context)) Theme.NIGHT_LABEL else Theme.LABEL)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        // Always present, just hidden — so toggling doesn't reflow the row.
        row.addView(TextView(context).apply {
            text = "✓"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (isNight(context)) Theme.NIGHT_ACCENT else Theme.ACCENT)
            alpha = if (selected) 1f else 0f
        })
        // pressable only scales the row and returns false, so the click listener below still
        // receives the tap.
        row.pressable()
        row.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onTap()
        }
        return row
    }

    /** The check eases in rather than flicking on. */
    private fun tick(row: LinearLayout, on: Boolean) {
        (row.getChildAt(1) as? TextView)?.animate()
            ?.alpha(if (on) 1f else 0f)
            ?.setDuration(140)
            ?.start()
    }
}

/** Shrinks the view slightly while pressed; does not consume the touch. */
fun View.pressable() {
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                view.animate().scaleX(0.975f).scaleY(0.975f).setDuration(90).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                view.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }
        // Returning false leaves the event to the view's own handling, so clicks still fire.
        false
    }
}
