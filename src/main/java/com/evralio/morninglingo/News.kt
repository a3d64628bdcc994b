package com.evralio.morninglingo

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// Fetch RSS via HttpURLConnection + Android's XmlPullParser.
object News {
    private val TAG = Regex("<[^>]*>")

    // Fetches the feed at [url] and parses up to [limit] items.
    fun fetch(url: String, limit: Int): List<Article> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", "MorningLingo/1.0")
        try {
            // A non-2xx response carries an error body, not the feed.
            check(conn.responseCode in 200..299) { "feed HTTP ${conn.responseCode}" }
            // use closes the stream before the finally block disconnects. A failed check throws
            // IllegalStateException to the caller.
            return conn.inputStream.use { parse(it, limit) }
        } finally {
            conn.disconnect()
        }
    }

    fun parse(input: InputStream, limit: Int): List<Article> {
        val out = mutableListOf<Article>()
        // Fields of the <item> being read; reset at each item start.
        var title: String? = null
        var body: String? = null
        var audio: String? = null
        var inItem = false
        val p = Xml.newPullParser()
        // A null encoding lets the parser take the encoding from the XML declaration.
        p.setInput(input, null)
        var e = p.eventType
        // A limit of 0 or less returns an empty list. Reading stops as soon as limit items are
        // collected.
        while (e != XmlPullParser.END_DOCUMENT && out.size < limit) {
            when (e) {
                XmlPullParser.START_TAG -> when (p.name.lowercase()) {
                    "item" -> { inItem = true; title = null; body = null; audio = null }
                    "title" -> if (inItem) {
                        // The channel's own title is skipped because inItem is still false. A
                        // title nextText cannot read becomes null, which drops the item.
                        title = runCatching { p.nextText() }.getOrNull() }
                    // First acceptable enclosure only: a declared audio/… type, or, when
                    // no type is declared (some enclosures carry none), a URL that looks like audio.
                    "enclosure" -> if (inItem && audio == null) {
                        val url = p.getAttributeValue(null, "url")
                        val type = p.getAttributeValue(null, "type")
                        if (url != null && (type.orEmpty().startsWith("audio") ||
                                (type.isNullOrEmpty() && isAudioUrl(url))))
                            audio = secureAudioUrl(url)
                    }
                    "description" -> if (inItem) {
                        body = runCatching { p.nextText() }.getOrNull()
                    }
                }
                XmlPullParser.END_TAG -> if (p.name.equals("item", true)) {
                    // Items without a title are dropped, and a missing description becomes an
                    // empty body.
                    if (title != null) out += Article(clean(title), clean(body ?: ""), audio)
                    inItem = false
                }
            }
            e = p.next()
        }
        return out
    }

    // Audio CDN paths (…/proto/http/<host>/<path>) and plain http:// URLs are
    // rewritten to https.
    fun secureAudioUrl(url: String): String {
        return url.replace("/proto/http/", "/proto/https/").replaceFirst(Regex("^http://"), "https://")
    }

    // A URL counts as audio by its path extension or an "/audio" path part. The
    // query is stripped first so signed URLs still match.
    fun isAudioUrl(url: String): Boolean {
        // Example: "…/ep.MP3?sig=1" matches, because the query is cut and the path is lowercased.
        val path = url.substringBefore('?').lowercase()
        return path.endsWith(".mp3") || path.endsWith(".m4a") || path.endsWith(".aac") ||
            path.endsWith(".ogg") || "/audio" in path
    }

    fun clean(raw: String): String {
        var s = raw.replace(TAG, "")
        // &amp; is decoded last so that "&amp;lt;" yields "&lt;" rather than "<".
        s = s.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        // Collapse every whitespace run to a single space.
        return s.replace(Regex("\\s+"), " ").trim()
    }
}
