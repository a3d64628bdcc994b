package com.evralio.morninglingo

import android.content.Context
import org.json.JSONArray

/** Word lists shipped in assets/words/<lang>.json: [{"en", "ko", "tag"}, …]. */
object Vocab {
    private const val DIR = "words"

    /**
     * assets.list can return null; "== true" counts that as no list.
     */
    fun hasList(c: Context, lang: String): Boolean = c.assets.list(DIR)?.contains("$lang.json") == true

    /** The language's words whose tag is among [topics]; English when the language has no list. */
    fun load(c: Context, lang: String, topics: Set<String>): List<Word> {
        // en.json must exist, or a language without a list throws on open.
        val file = "$DIR/${if (hasList(c, lang)) lang else "en"}.json"
        val arr = JSONArray(c.assets.open(file).bufferedReader().use { it.readText() })
        // A missing "en" or "ko" throws JSONException. A missing tag counts as "core". An empty
        // topics set returns no words.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Word(it.getString("en"), it.getString("ko"), it.optString("tag", "core")) }
            .filter { it.tag in topics }
    }
}
