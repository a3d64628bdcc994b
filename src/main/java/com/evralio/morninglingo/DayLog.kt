package com.evralio.morninglingo

/** The words learned on one date in one language (see [WordLog]). */
data class DayLog(val date: String, val lang: String, val words: List<Word>)
