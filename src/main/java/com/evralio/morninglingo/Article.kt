package com.evralio.morninglingo

/**
 * One story of a feed. An RSS item fills title, summary and audio; an offline pack also gives the
 * Korean meaning and a note sentence, which make it a question of the pack test.
 */
data class Article(
    val title: String,
    val summary: String,
    val audio: String? = null,
    val meaning: String? = null,
    val note: String? = null,
)
