/*
 * Plays a looping ambient sound picked from a fixed set of presets, optionally mixed with a second
 * looping layer. start opens each asset, starts it silent, then fades it in step by step on the
 * main-thread handler. stop cancels any pending fade steps, releases both players and clears the
 * fields, so start can run again afterward. The presets also carry display text and attribution
 * lines, which are gathered into CREDIT.
 */
package com.evralio.morninglingo

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

class Sounds(private val context: Context, private val preset: Preset) {
    /**
     * Base player for the preset's own asset; it is null when the player is stopped or the asset
     * failed to open.
     */
    private var player: MediaPlayer? = null
    /**
     * Second player, used only when the preset defines a layer.
     */
    private var layerPlayer: MediaPlayer? = null
    private val ui = Handler(Looper.getMainLooper())

    /**
     * The layerVolume and layerCredit values matter only when layer is set, which here is only
     * FOREST.
     */
    enum class Preset(val key: String, val glyph: String, private val labelKo: String,
                      private val blurbKo: String, val asset: String, val credit: String?,
                      val layer: String? = null, val layerVolume: Float = 0.45f,
                      val layerCredit: String? = null) {
        RAIN("rain", "🌧️", "빗소리", "창밖에 조용히 내리는 비", "sounds/rain.ogg",
            "Sound of light rainfall — Wikimedia Commons, CC BY-SA 4.0"),
        WAVES("waves", "🌊", "파도", "해변에 부서지는 파도", "sounds/waves.ogg",
            "Oceanwavescrushing — Wikimedia Commons, CC BY 3.0"),
        FIRE("fire", "🔥", "모닥불", "탁탁 튀는 장작불", "sounds/fire.ogg",
            "Campfire sound ambience — Wikimedia Commons, CC BY 3.0"),
        FOREST("forest", "🌲", "숲바람", "새소리 섞인 아침 숲", "sounds/forest.ogg",
            "Wind in Swedish pine forest — Wikimedia Commons, CC BY-SA 4.0",
            "sounds/birds.mp3", 0.5f,
            "Bourne woods dawn chorus — Wikimedia Commons, CC BY-SA 4.0"),
        STREAM("stream", "🏞️", "시냇물", "돌 사이를 흐르는 물", "sounds/stream.ogg", null);

        val label get() = t(labelKo, when (this) {
            RAIN -> "Rain"; WAVES -> "Waves"; FIRE -> "Campfire"
            FOREST -> "Forest"; STREAM -> "Stream"
        })
        val blurb get() = t(blurbKo, when (this) {
            RAIN -> "Quiet rain outside the window"
            WAVES -> "Waves breaking on the shore"
            FIRE -> "Logs crackling in a fire"
            FOREST -> "Morning woods with birdsong"
            STREAM -> "Water running over stones"
        })

        companion object {
            // An unknown or empty key falls back to RAIN instead of failing.
            fun of(key: String) = entries.firstOrNull { it.key == key } ?: RAIN
        }
    }

    /**
     * Returns null on any failure (missing asset, prepare error) after logging, so one broken file
     * never blocks the other layer. A player that fails is released.
     */
    private fun open(asset: String): MediaPlayer? = MediaPlayer().let { created -> runCatching {
        context.assets.openFd(asset).use { fd ->
            created.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                isLooping = true
                // Starts muted so the fade-in ramps up from zero.
                setVolume(0f, 0f)
                prepare()
                start()
            }
        }
    }.onFailure { created.release(); Log.e(TAG, "sound $asset failed", it) }.getOrNull() }

    fun start() {
        // Calling start twice would leak the first players, so a running instance (either player)
        // is left as is.
        if (player != null || layerPlayer != null) return
        player = open(preset.asset)
        layerPlayer = preset.layer?.let(::open)
        // The fade runs only if at least one player opened; if both failed, nothing is scheduled.
        if (player != null || layerPlayer != null) fadeIn(0)
        Log.i(TAG, "sound=${preset.key} base=${player != null} layer=${layerPlayer != null}")
    }

    /** ~20s fade-in. Base layer = the preset itself. */
    private fun fadeIn(step: Int) {
        // The fade takes 41 calls, for steps 0 to 40, each 500 ms apart (20000 / 40). At step 20
        // the fraction is 0.5, so FOREST's layer plays at 0.5 × 0.5 = 0.25.
        val fraction = (step.toFloat() / STEPS).coerceAtMost(1f)
        player?.runCatching { setVolume(fraction, fraction) }
        // Ambient add-on is scaled by the preset's layer volume.
        layerPlayer?.runCatching { setVolume(preset.layerVolume * fraction, preset.layerVolume * fraction) }
        if (step < STEPS) ui.postDelayed({ fadeIn(step + 1) }, (FADE_MS / STEPS).toLong())
    }

    fun stop() {
        // Drops every pending fade step on this handler, so none can touch a player after it is
        // released.
        ui.removeCallbacksAndMessages(null)
        // Stop and release are wrapped separately, so a failing stop still lets release run.
        listOfNotNull(player, layerPlayer).forEach { p ->
            runCatching { p.stop() }
            runCatching { p.release() }
        }
        player = null
        layerPlayer = null
    }

    companion object {
        private const val TAG = "MorningLingo"
        private const val FADE_MS = 20_000
        private const val STEPS = 40
        // Attribution lines of every preset and its layer.
        val CREDIT = Preset.entries.flatMap { listOfNotNull(it.credit, it.layerCredit) }
    }
}
