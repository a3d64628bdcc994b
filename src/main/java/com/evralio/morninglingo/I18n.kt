package com.evralio.morninglingo

import android.content.Context
import java.util.Locale

// UI localization: the user's interface-language choice and the language it resolves to.
object I18n {
    const val SYSTEM = "system"          // follow the phone's locale
    const val STUDY = "study"            // follow the language being learned
    const val KO = "ko"; const val EN = "en"; const val JA = "ja"; const val ES = "es"

    // Interface languages we carry real dictionaries for.
    val DICTIONARIES = setOf(KO, EN, JA, ES)

    @Volatile var code: String = SYSTEM          // user's raw choice
    @Volatile var studyLang: String = "en"       // resolves STUDY

    // Loads the stored choices. Unknown stored values normalize to SYSTEM.
    fun init(c: Context) {
        val sp = c.getSharedPreferences("morninglingo", Context.MODE_PRIVATE)
        code = normalize(sp.getString("appLanguage", null))
        studyLang = sp.getString("language", "en") ?: "en"
    }

    // Map any stored string to a valid choice; unknown → SYSTEM (not blind English).
    fun normalize(saved: String?): String = if (saved == STUDY) STUDY else SYSTEM

    // The interface language actually used to pick a dictionary.
    fun getLang(): String = when (code) {
        KO, EN, JA, ES -> code
        STUDY -> if (studyLang in DICTIONARIES) studyLang else EN
        else -> { // SYSTEM → device locale if supported, else English
            val dev = Locale.getDefault().language
            if (dev in setOf(KO, JA, ES)) dev else EN
        }
    }

    // Flat (key → string) dictionaries per language.
    val table: Map<String, Map<String, String>> = mapOf(
        "ja" to JA_MAP,
        "es" to ES_MAP,
    )
}
