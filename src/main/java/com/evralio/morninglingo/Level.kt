package com.evralio.morninglingo

import kotlin.math.abs

/**
 * Per-language difficulty target. [targetEase] is a readability ease (higher =
 * easier); [mismatch] scores how far a text's ease strays the wrong way.
 * Persisted per language via [Companion.encode]; an unknown key falls back to
 * INTERMEDIATE in [Companion.of].
 */
enum class Level(
    val key: String,
    private val labelKo: String,
    private val labelEn: String,
    val targetEase: Double,
) {
    /**
     * Example: ease 60 scores 15, while ease 90 scores 0.
     */
    BEGINNER("beginner", "초급 · 짧고 쉬운 문장", "Beginner · short, easy sentences", 75.0) {
        // Penalizes only text harder than the target.
        override fun mismatch(ease: Double) = maxOf(0.0, targetEase - ease)
    },
    INTERMEDIATE("intermediate", "중급 · 일반 뉴스 수준", "Intermediate · everyday news", 55.0) {
        // Symmetric: ease 45 and ease 65 both score 10.
        override fun mismatch(ease: Double) = abs(ease - targetEase)
    },
    ADVANCED("advanced", "고급 · 긴 문장과 어려운 어휘", "Advanced · long, dense prose", 35.0) {
        // Penalizes only text easier than the target.
        override fun mismatch(ease: Double) = maxOf(0.0, ease - targetEase)
    };

    /**
     * Goes through t on every read, so the label follows the current interface language. JA_MAP
     * and ES_MAP key these exact Korean strings.
     */
    val label: String get() = t(labelKo, labelEn)

    /** 0 = exactly on target; grows as the read strays the wrong way. */
    abstract fun mismatch(ease: Double): Double

    companion object {
        val DEFAULT = INTERMEDIATE

        /**
         * A null or unknown key gives INTERMEDIATE.
         */
        fun of(key: String?): Level = values().firstOrNull { it.key == key } ?: DEFAULT

        /** "lang=level;…" ↔ map. A malformed pair is skipped, not fatal. */
        fun decode(raw: String): Map<String, Level> {
            // An empty raw string splits to [""], whose blank lang is dropped, so the result is an
            // empty map. For a repeated language, toMap keeps the last pair.
            return raw.split(";").mapNotNull { pair ->
                val parts = pair.split("=")
                val lang = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
                // Exact key match; an unknown level skips the pair.
                val level = parts.getOrNull(1)?.let { v ->
                    values().firstOrNull { it.key == v }
                }
                if (lang != null && level != null) lang to level else null
            }.toMap()
        }

        /** Stable order (by language) so the stored string is deterministic. */
        fun encode(map: Map<String, Level>): String =
            map.entries.sortedBy { it.key }.joinToString(";") { "${it.key}=${it.value.key}" }

        /** Placement: bucket a quiz score (number correct) into a starting level. */
        fun fromScore(correct: Int): Level = when {
            // 0–1 correct gives BEGINNER, 2–3 gives INTERMEDIATE, and 4 or more gives ADVANCED.
            // Negative scores give BEGINNER.
            correct <= 1 -> BEGINNER
            correct <= 3 -> INTERMEDIATE
            else -> ADVANCED
        }
    }
}
