/*
 * Runs the app's stats, feedback and weather calls against a local StatsRelay and WeatherStub,
 * which each test instance starts on free ports and points the app at through system properties.
 * The stats property lists a closed port before the relay, so a send must get past a refused base
 * to be recorded. The @After step stops both servers, clears the properties and stops AlarmService
 * so the next test starts fresh.
 */
package com.evralio.morninglingo

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StatsRelay
import stubs.WeatherStub
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val relay = StatsRelay.start(0)
    private val weather = WeatherStub.start(0)

    init {
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so
        // requests to this first base are refused.
        val refused = ServerSocket(0).use { it.localPort }
        System.setProperty("morninglingo.stats", "http://127.0.0.1:$refused,http://127.0.0.1:${relay.port()}")
        System.setProperty("morninglingo.weather", "http://127.0.0.1:${weather.port()}")
        Prefs.save(app, Prefs.load(app).copy(language = "en", appLanguage = "en"))
    }

    @After fun stop() {
        relay.stop(); weather.stop()
        System.clearProperty("morninglingo.stats"); System.clearProperty("morninglingo.weather")
        AlarmService.stop(app)
    }

    /**
     * The relay keeps one body per device|date key, so fire and bump on the same day must end as a
     * single record counting both.
     */
    @Test fun bumpReachesTheSecondBaseWithTodaysTotals() {
        Stats.fire(app, "words", "en")
        waitFor { relay.stats().isNotEmpty() }
        Stats.bump(app, "passed")
        waitFor { relay.stats().values.single().contains("\"passed\":1") }
        val record = relay.stats().values.single()
        assertTrue(record, listOf("\"fired\":1", "\"passed\":1", "\"date\":\"${WordLog.today()}\"").all { it in record })
    }

    /**
     * The sheet sends four stars with 600 characters, and sendFeedback sends 9 with empty text;
     * the asserts expect the text cut to 500 and the rating cut to 5.
     */
    @Test fun feedbackIsCutToItsLimits() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tap("Rate · send feedback")
        tap(sheet, "★★★★")
        idle()
        views(sheet).filterIsInstance<EditText>().single().setText("a".repeat(600))
        tap(sheet, "Done")
        Stats.sendFeedback(app, 9, "")
        waitFor { relay.feedback().size == 2 }
        assertTrue(relay.feedback().any { "\"rating\":4" in it && "\"text\":\"${"a".repeat(500)}\"" in it })
        assertTrue(relay.feedback().any { "\"rating\":5" in it })
    }

    private fun newsScreen(fahrenheit: Boolean = false): AlarmActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.57; longitude = 126.98 })
        Prefs.save(app, Prefs.load(app).copy(mode = "news", fahrenheit = fahrenheit))
        Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        return Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
    }

    @Test fun weatherLineComesFromTheService() {
        // The fix at 37.57, 126.98 is nearer this reading (squared distance 0.07² + 0.02² =
        // 0.0053) than the second, so 21.4 °C shows as 21°C, or with fahrenheit 21.4 × 9/5 + 32 =
        // 70.52, shown as 71°F.
        weather.reading(37.5, 127.0, 21.4, 0, true)
        weather.reading(51.5, -0.1, 8.0, 61, false)
        var a = newsScreen()
        waitFor { "☀️ 21°C · Clear" in a.screen }
        assertTrue("☀️ 21°C · Clear" in a.screen)
        AlarmService.stop(app)
        a = newsScreen(fahrenheit = true)
        waitFor { "☀️ 71°F · Clear" in a.screen }
        assertTrue("☀️ 71°F · Clear" in a.screen)
    }

    @Test fun weatherLineStaysEmptyWhenTheFetchFails() {
        val a = newsScreen()
        // With no readings the stub answers 503; this just idles for 1.5 s before checking that no
        // degree sign appeared.
        waitFor(1500) { false }
        assertTrue("This morning" in a.screen)
        assertFalse(a.screen.any { "°" in it })
    }
}
