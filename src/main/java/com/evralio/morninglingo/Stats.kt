/*
 * Keeps one record of alarm counters per day in a JSON file and turns them into advice strings.
 * Each mutator (fire, bump, feedback) goes through update. Update loads the file, lets merge
 * replace or create today's record, writes the list back, then uploads today's record. Uploads and
 * user feedback are posted on a background thread to each base in turn until one answers 2xx, and
 * failures are dropped. The stored list stays newest-first, which lastFeedbackDate relies on.
 */
package com.evralio.morninglingo

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Morning Analyst — data collection + rule-based analysis.
 * Keeps lightweight per-day alarm signals on the device and derives suggestions via
 * [Stats.suggestions] — no AI.
 */
object Stats {
    private const val FILE = "stats.json"
    private const val KEEP = 90 // days retained on device
    /**
     * Endpoints tried in order; the second one is a fallback. The system property
     * "morninglingo.stats" (comma-separated bases) points them at another relay, such as the stand-in.
     */
    private val BASES get() = System.getProperty("morninglingo.stats")?.split(",") ?: listOf(
        "https://stats-relay.example",
        "https://stats-fallback.example",
    )

    /**
     * Counts one ring for today and overwrites mode and lang with the latest values, so a day rung
     * in two modes keeps only the last.
     */
    fun fire(c: Context, mode: String, lang: String) = update(c) {
        it.copy(fired = it.fired + 1, mode = mode, lang = lang)
    }

    /**
     * An unknown field returns the record unchanged, but update still rewrites the file and
     * uploads today's record.
     */
    fun bump(c: Context, field: String) = update(c) {
        when (field) {
            "snooze" -> it.copy(snooze = it.snooze + 1)
            "rest" -> it.copy(rest = it.rest + 1)
            "wrong" -> it.copy(wrong = it.wrong + 1)
            "passed" -> it.copy(passed = it.passed + 1)
            else -> it
        }
    }

    // 오늘 기록에 아침 피드백(-1..1)을 저장.
    fun feedback(c: Context, score: Int) = update(c) { it.copy(fb = score.coerceIn(-1, 1)) }

    /** 피드백이 기록된 가장 최근 날짜. 없으면 null. */
    fun lastFeedbackDate(c: Context): String? =
        load(c).firstOrNull { it.fb != null }?.date

    /**
     * A missing file or any read or parse error gives an empty list. For example, an entry without
     * "date" makes decode throw. The next update then writes a file holding only today's record.
     */
    fun load(c: Context): List<DayStat> = runCatching {
        val f = File(c.filesDir, FILE)
        if (f.exists()) decode(f.readText()) else emptyList()
    }.getOrDefault(emptyList())

    // 오늘 기록을 갱신해 저장한 뒤, 오늘 기록을 업로드한다.
    private fun update(c: Context, f: (DayStat) -> DayStat) {
        // Writing merge's output keeps the file sorted newest-first and capped at KEEP entries.
        val newList = merge(load(c), WordLog.today(), f)
        runCatching { File(c.filesDir, FILE).writeText(encode(newList)) }
        newList.firstOrNull { it.date == WordLog.today() }?.let { upload(c, it) }
    }

    /** 사용자 피드백(별점 + 텍스트)을 /feedback 엔드포인트로 전송. fire-and-forget. */
    fun sendFeedback(c: Context, rating: Int, text: String) {
        // Rating is clamped to 1..5 and text cut to 500 characters, e.g. rating 9 is sent as 5.
        val payload = JSONObject().put("device", deviceId(c)).put("rating", rating.coerceIn(1, 5))
            .put("text", text.take(500)).toString()
        post(payload.toByteArray(), "/feedback")
    }

    /** 영구 디바이스 id (없으면 생성 후 저장) — 기기 단위 집계용. */
    private fun deviceId(c: Context): String {
        val f = File(c.filesDir, "device.id")
        // A missing, unreadable or blank file creates a new random UUID; if saving it fails, each
        // later call yields a different id.
        return runCatching { f.readText().trim().ifEmpty { null } }.getOrNull() ?: run {
            val v = UUID.randomUUID().toString()
            runCatching { f.writeText(v) }
            v
        }
    }

    // Posts one day's stats to /stat. Fire-and-forget.
    private fun upload(c: Context, d: DayStat) {
        // A missing fb is sent as JSON null, as encode stores it.
        val payload = JSONObject().put("device", deviceId(c))
            .put("date", d.date).put("fired", d.fired).put("passed", d.passed).put("wrong", d.wrong)
            .put("snooze", d.snooze).put("rest", d.rest).put("fb", d.fb ?: JSONObject.NULL)
            .put("mode", d.mode).put("lang", d.lang).toString()
        post(payload.toByteArray(), "/stat")
    }

    // BASES를 순서대로 시도, 첫 성공에서 종료. 실패는 삼킴(fire-and-forget) — 다음 엔드포인트로.
    private fun post(body: ByteArray, path: String) {
        // Each call gets its own thread, so callers never wait on the network.
        thread {
            for (base in BASES) {
                // A non-2xx status or any exception counts as failure and moves on to the next
                // base. With 5 s connect and read timeouts, one unresponsive base can delay the
                // fallback by about 10 s.
                val ok = runCatching {
                    val conn = URL(base + path).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body) }
                    val code = conn.responseCode
                    conn.disconnect()
                    code in 200..299
                }.getOrDefault(false)
                if (ok) break
            }
        }
    }

    // 해당 날짜 기록(없으면 새 기록)에 f를 적용해 교체하고, 날짜 내림차순으로 KEEP일만 남긴다.
    fun merge(existing: List<DayStat>, date: String, f: (DayStat) -> DayStat): List<DayStat> {
        // Starting from DayStat(date) when the date is absent lets the first event of a day create
        // its record.
        val updated = f(existing.firstOrNull { it.date == date } ?: DayStat(date))
        // Example: with 90 stored days and a new date, the list grows to 91, is sorted by date
        // string descending, and take drops the oldest.
        return (listOf(updated) + existing.filter { it.date != date })
            .sortedByDescending { it.date }
            .take(KEEP)
    }

    fun encode(days: List<DayStat>): String {
        val arr = JSONArray()
        days.forEach {
            arr.put(JSONObject().put("date", it.date).put("fired", it.fired).put("passed", it.passed)
                .put("wrong", it.wrong).put("snooze", it.snooze).put("rest", it.rest)
                .put("fb", it.fb ?: JSONObject.NULL).put("mode", it.mode).put("lang", it.lang))
        }
        return arr.toString()
    }

    /**
     * Missing counters decode as 0 and missing mode or lang as empty strings.
     */
    fun decode(json: String): List<DayStat> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            DayStat(
                o.getString("date"), o.optInt("fired"), o.optInt("passed"), o.optInt("wrong"),
                o.optInt("snooze"), o.optInt("rest"),
                if (o.isNull("fb")) null else o.optInt("fb"), // null=미응답 구분
                o.optString("mode"), o.optString("lang"),
            )
        }
    }

    /** 규칙 기반 제안. */
    fun suggestions(days: List<DayStat>, wordCount: Int): List<String> {
        if (days.isEmpty()) return listOf(t(
            "아직 데이터가 없어요. 알람이 몇 번 울리고 나면 여기가 채워집니다.",
            "No data yet. A few mornings of alarms will fill this in."))
        val out = mutableListOf<String>()
        // Counting only days that fired, floored at 1, avoids dividing by zero when no alarm
        // fired.
        val daysActive = days.count { it.fired > 0 }.coerceAtLeast(1)
        val snoozes = days.sumOf { it.snooze }
        val wrongs = days.sumOf { it.wrong }
        val rests = days.sumOf { it.rest }
        val passes = days.sumOf { it.passed }
        val fbs = days.mapNotNull { it.fb }
        // Example: 3 snoozes over 2 active days is 1.5 per morning, which triggers this hint.
        if (snoozes.toFloat() / daysActive >= 1f)
            out.add(t("아침당 스누즈가 1회 이상이에요($snoozes/${daysActive}일). 알람을 15–30분 늦추는 게 몸에 맞을 수 있어요.",
                "You average a snooze every morning ($snoozes over $daysActive). Try a 15–30 min later alarm."))
        // The test divides as floats but the message divides as ints: 7 wrongs over 2 days is 3.5
        // > wordCount 3, yet the text shows 3.
        if (wrongs.toFloat() / daysActive > wordCount)
            out.add(t("오답이 문제 수보다 많아요(하루 평균 ${wrongs / daysActive}개). 단어 수를 줄이거나 난이도를 낮춰보세요.",
                "More wrong answers than questions (${wrongs / daysActive}/day). Fewer words or an easier level."))
        // Rests and passes are totals over all given days, not per-day averages.
        if (rests >= 2)
            out.add(t("최근 '쉬어 가기'가 ${rests}번이에요. 콘텐츠가 무거울 수 있어요 — 메디테이션 모드나 짧은 채널 어때요?",
                "$rests rest-days recently. The content may be heavy — meditation mode or a shorter channel?"))
        if (fbs.isNotEmpty() && fbs.average() < 0)
            out.add(t("아침 만족도가 낮게 나와요. 채널이나 깨우는 방식을 바꿔볼 때예요.",
                "Morning feedback trends negative. Time to try a different channel or wake mode."))
        if (passes >= 5 && snoozes == 0)
            out.add(t("${passes}회 통과, 스누즈 0회 — 잘 맞고 있어요. 단어 수를 하나 올려볼까요?",
                "$passes passes, zero snoozes — it fits. Maybe one more word?"))
        if (out.isEmpty())
            out.add(t("특이 신호 없음. 지금 설정이 잘 맞고 있어요.",
                "No signals. The current setup is working."))
        return out
    }
}
