/*
 * Immutable per-date record of integer counts, each defaulting to zero, plus mode and language
 * strings.
 */
package com.evralio.morninglingo

data class DayStat(
    val date: String,
    val fired: Int = 0,
    val passed: Int = 0,
    val wrong: Int = 0,
    val snooze: Int = 0,
    val rest: Int = 0,
    val fb: Int? = null,
    val mode: String = "",
    val lang: String = "",
)
