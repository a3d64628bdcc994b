package com.evralio.morninglingo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Test helpers: read and tap what a screen or the open sheet shows.

val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs every main-looper task due within ms of the paused clock; the default 0 runs only what is
 * due now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Depth-first, so texts come in view-tree order; blank TextViews are left out.
 */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

val Activity.screen: List<String> get() = texts(window.decorView)

/**
 * The window of the latest dialog. It fails if no dialog has been shown.
 */
val sheet: View get() = ShadowDialog.getLatestDialog().window!!.decorView

/** Taps the view showing [text], or the nearest clickable parent of it. */
fun tap(root: View, text: String) {
    // Needs an exact text match; first throws if nothing matches.
    var v: View? = views(root).first { it is TextView && it.text.toString() == text }
    // The label itself often has no listener, so this climbs to the nearest ancestor that has one.
    // If none has, v ends null and the next line throws.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
    idle()
}

fun Activity.tap(text: String) = tap(window.decorView, text)

/** Waits for work on other threads that posts back to the main thread. */
fun waitFor(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    // The sleep gives background threads real time, and the idle runs whatever they posted. It
    // gives up after ms without failing, so callers must assert on their own.
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
}

/**
 * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
