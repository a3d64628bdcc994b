/*
 * Builds a greeting from the current hour, the language in I18n.lang and an optional name. line
 * picks a time slot, then a phrasing by day of year, then fills {n} with a language-specific name
 * suffix.
 */
package com.evralio.morninglingo

import java.util.Calendar

/** Time-of-day greeting. Interpolates the user's name when provided. */
object Greeting {

    /**
     * Each language holds four slots indexed as in line, each with three phrasings.
     */
    private val TEMPLATES = mapOf(
        "ko" to listOf(
            listOf("좋은 아침이에요{n} ☀️", "오늘의 단어가 기다리고 있어요{n}", "잘 잤어요{n}?"),
            listOf("좋은 오후예요{n}", "점심 먹고 단어 하나 어때요{n}?", "오후도 힘내요{n} 💪"),
            listOf("좋은 저녁이에요{n} 🌆", "오늘 하루도 수고했어요{n}", "저녁 공기 좋네요{n}"),
            listOf("밤이 깊었어요{n} 🌙", "내일 아침에 만나요{n}", "이 시간에 단어 생각이라니{n} 👀"),
        ),
        "en" to listOf(
            listOf("Good morning{n} ☀️", "The words are up early too{n}", "Sleep well{n}?"),
            listOf("Good afternoon{n}", "A word with lunch{n}?", "Halfway there{n} 💪"),
            listOf("Good evening{n} 🌆", "Long day? Nicely done{n}", "The evening is yours{n}"),
            listOf("It's late{n} 🌙", "See you at the alarm{n}", "Words at this hour{n}? 👀"),
        ),
        "ja" to listOf(
            listOf("おはようございます{n} ☀️", "単語も起きて待っていますよ{n}", "よく眠れましたか{n}?"),
            listOf("こんにちは{n}", "昼休みに一語どうですか{n}?", "午後もがんばりましょう{n} 💪"),
            listOf("こんばんは{n} 🌆", "今日もおつかれさまでした{n}", "いい夜ですね{n}"),
            listOf("夜も更けました{n} 🌙", "また明日の朝に{n}", "こんな時間に単語ですか{n}? 👀"),
        ),
        "es" to listOf(
            listOf("¡Buenos días{n}! ☀️", "Las palabras ya están despiertas{n}", "¿Dormiste bien{n}?"),
            listOf("¡Buenas tardes{n}!", "¿Una palabra con el café{n}?", "Ánimo con la tarde{n} 💪"),
            listOf("¡Buenas noches{n}! 🌆", "Buen trabajo hoy{n}", "La noche es tuya{n}"),
            listOf("Ya es tarde{n} 🌙", "Nos vemos con la alarma{n}", "¿Palabras a estas horas{n}? 👀"),
        ),
    )

    fun line(name: String, now: Calendar = Calendar.getInstance()): String {
        val hour = now.get(Calendar.HOUR_OF_DAY)
        // Hours 21 through 4 wrap into slot 3, e.g. 23:00 and 03:00 both give 3.
        val slot = when {
            hour in 5..10 -> 0
            hour in 11..16 -> 1
            hour in 17..20 -> 2
            else -> 3
        }
        val lang = I18n.lang
        // Unknown languages fall back to English; the !! holds because "en" is defined above.
        val pool = TEMPLATES[lang] ?: TEMPLATES["en"]!!
        val variants = pool[slot]
        // A blank name yields an empty suffix; ko and ja add an honorific with their own
        // separator.
        val suffix = when {
            name.isBlank() -> ""
            lang == "ko" -> ", ${name}님"
            lang == "ja" -> "、${name}さん"
            else -> ", $name"
        }
        // Day-based pick: stable within a day, varies across days.
        val idx = now.get(Calendar.DAY_OF_YEAR) % variants.size
        return variants[idx].replace("{n}", suffix)
    }
}
