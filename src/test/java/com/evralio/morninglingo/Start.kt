package com.evralio.morninglingo

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StatsRelay
import stubs.WeatherStub
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric, the Android host here, and does the host's part only: it
 * launches MainActivity, prints its texts and writes target/start-main.png. Options (-D...):
 * language and mode save a returning user's settings; alarm=true then fires the scheduled alarm
 * as AlarmManager would and shows the alarm screen (target/start-alarm.png). Stats and weather
 * go to the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test
    fun start() {
        val relay = StatsRelay.start(0)
        val weather = WeatherStub.start(0)
        // Same spot as the fix set in fireAlarm, so the stub picks this reading at distance zero.
        weather.reading(37.57, 126.98, 21.4, 0, true)
        System.setProperty("morninglingo.stats", "http://127.0.0.1:${relay.port()}")
        System.setProperty("morninglingo.weather", "http://127.0.0.1:${weather.port()}")
        // Settings are saved only when -Dlanguage is given; otherwise the stored ones are left as
        // they are. Mode falls back to news.
        System.getProperty("language")?.let { lang ->
            Prefs.save(app, Prefs.load(app).copy(language = lang, mode = System.getProperty("mode") ?: "news"))
        }
        show("MainActivity", Robolectric.buildActivity(MainActivity::class.java).setup().get(), "main")
        if (System.getProperty("alarm") == "true") fireAlarm()
        relay.stop()
        weather.stop()
    }

    private fun fireAlarm() {
        // The device: a granted location with a last fix, a media player and a speech engine.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 37.57; longitude = 126.98
            })
        // ShadowMediaPlayer needs media info for a data source; this gives every source a
        // 60-second duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Reads the alarm the app scheduled; if there is none, this prints a note and skips the
        // alarm screen.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
            ?: return println("No alarm is set.")
        // Sending the PendingIntent and idling the main looper delivers it, which records the
        // service start read on the next lines.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(AlarmService::class.java, service).create().startCommand(0, 1)
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The shadow engine never finishes init by itself, so onInit is called with SUCCESS to let
        // the app speak; a null means no engine was created.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        // Twenty rounds of 100 ms real sleep and 500 ms looper time, about 2 s real and 10 s
        // simulated. This lets the weather fetch on another thread post back before the
        // screenshot.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        show("AlarmActivity", screen.get(), "alarm")
    }

    private fun show(name: String, activity: Activity, file: String) {
        val root = activity.window.decorView
        println("== $name ==")
        texts(root).forEach(::println)
        val metrics = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-$file.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
