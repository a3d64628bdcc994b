/*
 * Describes one feed by language, locale, outlet, section and URL, plus a derived display label.
 */
package com.evralio.morninglingo

data class Feed(
    val lang: String,
    val langLabel: String,
    val locale: String,
    val outlet: String,
    val section: String,
    val url: String,
    val audio: Boolean = false,
) {
    val label get() = "$outlet · $section"
}
