/*
 * Turns the bundled feeds.json array into Feed objects and offers pure lookups over that list, so
 * it is loaded once and passed in. resolve tries, in order: the URL within the language, that
 * language's first feed, the URL in any language, then the first feed, giving null only for an
 * empty list.
 */
package com.evralio.morninglingo

import android.content.Context
import org.json.JSONArray

/** Loads the feed list bundled in the app (assets/feeds.json). */
object Feeds {

    /**
     * use closes the reader even if parsing throws.
     */
    fun load(c: Context): List<Feed> = c.assets.open("feeds.json")
        .bufferedReader()
        .use { parse(it.readText()) }

    /**
     * A missing required key or a non-object element makes getString or getJSONObject throw
     * JSONException, so one bad entry fails the whole load.
     */
    fun parse(json: String): List<Feed> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // audio is optional and falls back to false; the other six keys are required.
            Feed(
                lang = o.getString("lang"),
                langLabel = o.getString("langLabel"),
                locale = o.getString("locale"),
                outlet = o.getString("outlet"),
                section = o.getString("section"),
                url = o.getString("url"),
                audio = o.optBoolean("audio", false),
            )
        }
    }

    /**
     * Keeps the first feed seen per language, so its langLabel wins and list order sets result
     * order.
     */
    fun languages(all: List<Feed>): List<Pair<String, String>> =
        all.distinctBy { it.lang }.map { it.lang to it.langLabel }

    fun of(all: List<Feed>, lang: String): List<Feed> = all.filter { it.lang == lang }

    fun find(all: List<Feed>, url: String): Feed? = all.firstOrNull { it.url == url }

    /** The feed to use: the one matching lang and url if present, else a fallback. */
    fun resolve(all: List<Feed>, lang: String, url: String): Feed? =
        of(all, lang).let { sameLang -> sameLang.find { it.url == url } ?: sameLang.firstOrNull() }
            ?: find(all, url)
            ?: all.firstOrNull()
}
