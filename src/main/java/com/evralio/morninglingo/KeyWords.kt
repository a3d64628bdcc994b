package com.evralio.morninglingo

import kotlin.random.Random

/**
 * Picks key words for a reading text from the learner's vocab.
 *
 * Terms containing CJK-range characters match by plain substring; other terms
 * match as a lowercased word token, directly or with a simple inflection.
 */
object KeyWords {

    // Uppercase included: text arrives capitalized at sentence starts
    // ("Scientists…"); matches are lowercased before comparison.
    private val TOKEN = Regex("[A-Za-z][A-Za-z'-]*")

    // Words that already appear in the article first, then fill from the rest
    // of the vocab, shuffled.
    fun fromArticle(text: String, vocab: List<Word>, count: Int,
        rnd: Random = Random): List<Word> {
        if (vocab.isEmpty()) return emptyList()
        // Tokenised once per call so that each vocab term is a set lookup instead of a fresh scan
        // of the text.
        val tokens = TOKEN.findAll(text).map { it.value.lowercase() }.toSet()
        val seeded = vocab.filter { occurs(text, it.en, tokens) }
        val rest = vocab.filter { it !in seeded }
        // Article matches always come before the rest. A count above vocab.size returns
        // everything, and a negative count makes take throw.
        return (seeded.shuffled(rnd) + rest.shuffled(rnd)).take(count)
    }

    /**
     * Does [term] occur in [text]? A term with any character above U+2E80 is
     * matched as a plain substring; otherwise its lowercased form (or a simple
     * inflection of it) must appear among [tokens].
     */
    private fun occurs(text: String, term: String, tokens: Set<String>): Boolean =
        if (term.any { it.code > 0x2E80 }) text.contains(term) else appearsIn(term.lowercase(), tokens)

    private fun appearsIn(base: String, tokens: Set<String>): Boolean {
        if (base in tokens) return true
        // Common suffixes; a trailing "e" is dropped before -ing/-ed.
        val root = if (base.endsWith("e")) base.dropLast(1) else base
        // Examples: "make" matches "makes", "making" and "maked". "run" matches "runs" but not
        // "running", because consonants are never doubled.
        return listOf(base + "s", base + "es", base + "d", base + "ed", base + "ing",
            root + "ing", root + "ed", base + "ly").any { it in tokens }
    }

    // The first sentence containing [word], if it has a readable length (8..260 chars).
    fun sentenceFor(text: String, word: Word): String? {
        // The lookbehind keeps the terminator on the earlier piece, so "Hi. There" splits into
        // "Hi." and "There".
        val sentence = Regex("(?<=[.!?。！？])\\s*").split(text).firstOrNull { s ->
            val tokens = TOKEN.findAll(s).map { it.value.lowercase() }.toSet()
            occurs(s, word.en, tokens)
        }?.trim() ?: return null
        // Only the first matching sentence is tried. If its length falls outside the range, the
        // result is null even when a later sentence would fit.
        return sentence.takeIf { it.length in 8..260 }
    }
}
