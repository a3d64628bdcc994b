package com.evralio.morninglingo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 배운 단어를 날짜별로 남기는 작은 기록장 (언어별로 따로 적음).
 * filesDir/wordlog.json 하나에 모두 둠:
 * [{ "date": "2026-04-22", "lang": "en", "words": [{ "en": "...", "ko": "..." }, ...] }, ...]
 * 최신 날짜가 앞. 같은 날·같은 언어는 한 항목에 모으고, 새로 나온 단어만 뒤에 붙임.
 * 최근 KEEP_ENTRIES개 (날짜×언어)만 남김. 예전 기록(lang 없음)은 "en"으로 간주.
 */
object WordLog {
    private const val FILE = "wordlog.json"
    private const val KEEP_ENTRIES = 365

    /** 오늘 날짜 문자열 (예: "2026-04-22"). */
    fun today(now: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))

    /** [words]를 오늘·[lang] 칸에 추가해 저장. 저장 실패해도 앱은 그대로 둠. */
    fun append(c: Context, words: List<Word>, lang: String, now: Long = System.currentTimeMillis()) {
        // Returning early on an empty batch avoids writing a new entry that has no words.
        if (words.isEmpty()) return
        // Reads the whole file, merges, then rewrites it in full, so two calls running at the same
        // time can lose one batch.
        val updated = merge(load(c), today(now), lang, words)
        runCatching {
            File(c.filesDir, FILE).writeText(encode(updated))
        }
    }

    /** 저장된 기록 전체 읽기. 파일이 없거나 깨졌으면 빈 목록. */
    fun load(c: Context): List<DayLog> = runCatching {
        val file = File(c.filesDir, FILE)
        // Any parse error, such as a missing "words" or "date" field, throws inside the
        // runCatching, so one bad entry empties the whole log.
        if (file.exists()) decode(file.readText()) else emptyList()
    }.getOrDefault(emptyList())

    /** 언어에 상관없이 배운 단어 총 개수. */
    fun total(days: List<DayLog>): Int = days.sumOf { it.words.size }

    /**
     * 새 단어 묶음을 날짜·언어 칸에 끼워 넣음.
     * 같은 날·같은 언어 칸엔 기존 단어 + 새 단어(영어 단어가 겹치면 뺌).
     * 그 외 칸은 손대지 않음. 날짜 역순으로 정렬 후 최신 [keepEntries]개만 남김.
     */
    fun merge(
        existing: List<DayLog>,
        date: String,
        lang: String,
        words: List<Word>,
        keepEntries: Int = KEEP_ENTRIES,
    ): List<DayLog> {
        // When no entry exists yet for this date and language, the new entry starts from the new
        // words alone.
        val kept = existing.find { it.date == date && it.lang == lang }?.words ?: emptyList()
        // Only the English form decides duplicates, so a repeat with a different Korean meaning
        // keeps the old pair; duplicates within the new batch itself are not removed.
        val fresh = words.filterNot { w -> kept.any { it.en == w.en } }
        val updated = DayLog(date, lang, kept + fresh)
        // The entry being written is removed from the rest first, so each date and language pair
        // appears at most once; sorting on the "yyyy-MM-dd" text gives date order, and ties sort
        // by language.
        return (listOf(updated) + existing.filterNot { it.date == date && it.lang == lang })
            .sortedWith(compareByDescending<DayLog> { it.date }.thenBy { it.lang })
            .take(keepEntries)
    }

    /** 기록 모음을 JSON 배열 텍스트로 바꿈. */
    fun encode(days: List<DayLog>): String = JSONArray().apply {
        days.forEach { d ->
            put(
                JSONObject()
                    .put("date", d.date).put("lang", d.lang)
                    .put(
                        "words", JSONArray().apply {
                            d.words.forEach { put(JSONObject().put("en", it.en).put("ko", it.ko)) }
                        },
                    ),
            )
        }
    }.toString()

    /** JSON 배열 텍스트를 기록 모음으로 바꿈. lang이 없는 예전 항목은 "en". */
    fun decode(json: String): List<DayLog> {
        val a = JSONArray(json)
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val wa = o.getJSONArray("words")
            DayLog(
                o.getString("date"),
                o.optString("lang", "en"),
                (0 until wa.length()).map { j ->
                    val w = wa.getJSONObject(j)
                    Word(w.getString("en"), w.getString("ko"))
                },
            )
        }
    }
}
