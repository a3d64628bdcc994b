/*
 * Holds one weather reading in Celsius and gives it as whole degrees in either unit.
 */
package com.evralio.morninglingo

import kotlin.math.roundToInt

data class WeatherNow(val celsius: Double, val code: Int, val isDay: Boolean) {
    fun degrees(fahrenheit: Boolean): Int {
        // Example: 21.4 °C becomes 70.52, which rounds to 71.
        val v = if (fahrenheit) celsius * 9 / 5 + 32 else celsius
        return v.roundToInt()
    }
}
