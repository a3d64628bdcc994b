package com.evralio.morninglingo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * A slider that has to be dragged most of the way across before it fires
 * [onDone]; a shorter slide springs back.
 */
class SlideToStop(context: Context) : View(context) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val rect = RectF()

    /** 0 = at the start, 1 = fully across. */
    private var progress = 0f
    private var dragging = false
    private var notched = false
    private var springBack: ValueAnimator? = null

    var onDone: () -> Unit = {}

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val w = MeasureSpec.getSize(widthSpec)
        // Always fills the offered width and fixes height at 68dp, ignoring the height spec.
        setMeasuredDimension(w, dp(context, 68))
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val r = h / 2f
        // The knob's centre moves from r to width - r, so its travel is width minus the full
        // height.
        val travel = width - h

        // track
        track.color = Theme.NIGHT_CARD
        rect.set(0f, 0f, width.toFloat(), h)
        canvas.drawRoundRect(rect, r, r, track)

        // fill — fades in as you give it more, so the advance is felt
        fill.color = Theme.NIGHT_ACCENT
        // Alpha rises from 70 at rest to 190 when fully across.
        fill.alpha = (70 + 120 * progress).toInt().coerceAtMost(255)
        rect.set(0f, 0f, progress * travel + h, h)
        canvas.drawRoundRect(rect, r, r, fill)

        // label — yields to the knob as it arrives, then says nothing
        label.color = Theme.NIGHT_ACCENT
        // The label is fully hidden once progress passes 0.625 (1/1.6).
        label.alpha = (255 * (1f - progress * 1.6f).coerceIn(0f, 1f)).toInt()
        label.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f, resources.displayMetrics)
        canvas.drawText(
            t("밀어서 알람 끄기", "Slide to stop"),
            width / 2f, r + label.textSize * 0.36f, label,
        )

        // knob
        knob.color = 0xFFFFFFFF.toInt()
        val kx = r + progress * travel
        canvas.drawCircle(kx, r, r - dp(context, 6), knob)
        arrow.color = Theme.NIGHT_BG
        arrow.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
        canvas.drawText("›", kx, r + arrow.textSize * 0.35f, arrow)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val h = height.toFloat()
        // Clamped to 1 so a view no wider than it is tall can't divide by zero or a negative.
        val travel = (width - h).coerceAtLeast(1f)
        when (event.actionMasked) {
            // A drag starts on the knob (or the track behind it), so a touch far ahead of it can't
            // finish the slide; a touch cuts a spring-back short.
            MotionEvent.ACTION_DOWN -> { springBack?.cancel()
                dragging = event.x <= progress * travel + h; notched = false
                // Stops a scrolling parent from taking over a horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true); return true }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // The knob's centre goes straight to where the finger is.
                progress = ((event.x - h / 2f) / travel).coerceIn(0f, 1f)
                // notched makes the haptic fire once per drag, at 90%, while release only needs
                // 85%.
                if (progress > 0.9f && !notched) { notched = true
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM) }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // Release at 85% or more completes, a cancelled gesture never does; progress stays
                // at 1 afterwards, and nothing here resets it.
                if (progress >= 0.85f && event.actionMasked == MotionEvent.ACTION_UP) {
                    progress = 1f; invalidate(); onDone()
                } else {
                    // An uncompleted slide springs home — it doesn't snap, and it
                    // never leaves you stopped half way across.
                    springBack = ValueAnimator.ofFloat(progress, 0f).apply {
                        duration = 220
                        interpolator = DecelerateInterpolator()
                        addUpdateListener { progress = it.animatedValue as Float; invalidate() }
                        start()
                    }
                }
                // Reported for accessibility on every release, whether or not the slide completed.
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick(); return true
    }
}
