/*
 * Fetches current conditions for a coordinate from an Open-Meteo forecast endpoint and turns them
 * into one display line. fetch reads the body only on a 2xx status and hands it to parse, which
 * builds a WeatherNow. Any failure in either step gives null instead of an exception. glyph and
 * label map the same weather code to an icon and a caption, and line joins them with the rounded
 * temperature.
 */
package com.evralio.morninglingo

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Current weather from Open-Meteo. */
object Weather {

    /** The system property "morninglingo.weather" points it at another server, such as the stand-in. */
    fun fetch(lat: Double, lon: Double): WeatherNow? {
        // Without the property, requests go to the public Open-Meteo host. The path is appended as
        // is, so a trailing slash on the base gives a double slash.
        val base = System.getProperty("morninglingo.weather", "https://api.open-meteo.com")
        val url = "$base/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,weather_code,is_day&timezone=auto"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "VocabAlarm/1.0")
        }
        return try {
            // This return sits inside try, so the finally still disconnects on non-2xx statuses.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } catch (t: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    fun parse(json: String): WeatherNow? = try {
        val current = JSONObject(json).getJSONObject("current")
        // A missing temperature_2m or weather_code throws, so parse returns null. A missing is_day
        // counts as day.
        WeatherNow(
            celsius = current.getDouble("temperature_2m"),
            code = current.getInt("weather_code"),
            isDay = current.optInt("is_day", 1) == 1,
        )
    } catch (t: Throwable) {
        null
    }

    /**
     * Only codes 0 to 2 vary by day or night. Any unlisted code, such as 4, gets the thermometer.
     */
    fun glyph(code: Int, isDay: Boolean): String = when (code) {
        0 -> if (isDay) "☀️" else "🌙"
        1, 2 -> if (isDay) "⛅" else "☁️"
        3 -> "☁️"
        45, 48 -> "🌫️"
        51, 53, 55, 56, 57 -> "🌦️"
        61, 63, 65, 66, 67, 80, 81, 82 -> "🌧️"
        71, 73, 75, 77, 85, 86 -> "🌨️"
        95, 96, 99 -> "⛈️"
        else -> "🌡️"
    }

    fun label(code: Int): String = when (code) {
        0 -> t("맑음", "Clear")
        1 -> t("대체로 맑음", "Mostly clear")
        2 -> t("구름 조금", "Partly cloudy")
        3 -> t("흐림", "Overcast")
        45, 48 -> t("안개", "Fog")
        51, 53, 55 -> t("이슬비", "Drizzle")
        56, 57 -> t("어는 이슬비", "Freezing drizzle")
        61, 63, 65 -> t("비", "Rain")
        66, 67 -> t("어는 비", "Freezing rain")
        71, 73, 75, 77 -> t("눈", "Snow")
        80, 81, 82 -> t("소나기", "Showers")
        85, 86 -> t("소나기눈", "Snow showers")
        95 -> t("뇌우", "Thunderstorm")
        96, 99 -> t("우박을 동반한 뇌우", "Thunderstorm with hail")
        else -> "―"
    }

    /**
     * Example: 21.4 °C, code 1, by day, in Fahrenheit gives ⛅, then 71°F, then the caption after a
     * middle dot.
     */
    fun line(now: WeatherNow, fahrenheit: Boolean): String {
        val unit = if (fahrenheit) "F" else "C"
        val temp = "${now.degrees(fahrenheit)}°$unit"
        return "${glyph(now.code, now.isDay)} $temp · ${label(now.code)}"
    }
}
