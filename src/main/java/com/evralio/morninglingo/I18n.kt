/*
 * Decides which interface language the app shows and maps Korean source strings into that
 * language. I18n.init loads two stored preferences into volatile fields. Until init runs, the
 * fields keep their defaults: follow the system, with English as the study language. The lang
 * getter turns the user's choice into one of ko, en, ja or es each time it is read, so a changed
 * choice applies on the next lookup. t() uses Korean text as the key into the ja or es table and
 * falls back to its English argument. td() gives every non-Korean language the English seed label
 * from DATA_EN, or the Korean text if that label has no entry.
 */
package com.evralio.morninglingo

import android.content.Context
import java.util.Locale

// UI localization: the user's interface-language choice and the language it resolves to.
object I18n {
    /**
     * This is a stored sentinel, not a language code, and table has no entry for it. lang replaces
     * it with the device language before any lookup.
     */
    const val SYSTEM = "system"          // follow the phone's locale
    /**
     * This is also a sentinel. lang resolves it through studyLang, which can name a language that
     * has no dictionary.
     */
    const val STUDY = "study"            // follow the language being learned
    /**
     * These match the two-letter codes that Locale.language returns and the keys used in table.
     * The literals "ko" and "en" in t() and td() must stay equal to KO and EN.
     */
    const val KO = "ko"; const val EN = "en"; const val JA = "ja"; const val ES = "es"

    // Interface languages we carry real dictionaries for.
    val DICTIONARIES = setOf(KO, EN, JA, ES)

    @Volatile var code: String = SYSTEM          // user's raw choice
    /**
     * This can hold any stored code, for example "fr". Only lang checks whether it has a
     * dictionary.
     */
    @Volatile var studyLang: String = "en"       // resolves STUDY

    // Loads the stored choices. Unknown stored values normalize to SYSTEM.
    fun init(c: Context) {
        // The preference file name and the keys read below must match what the rest of the app
        // writes. A missing key falls back to the defaults given here.
        val sp = c.getSharedPreferences("morninglingo", Context.MODE_PRIVATE)
        // Stored values are checked, not trusted. For example, "ja" stays "ja", "study" stays
        // "study", and "fr", a typo or a missing key all become SYSTEM.
        code = normalize(sp.getString("appLanguage", null))
        // The elvis operator only guards against a null result. An unsupported value such as "de"
        // is kept as it is and later resolves to EN in lang.
        studyLang = sp.getString("language", "en") ?: "en"
    }

    // Map any stored string to a valid choice; unknown → SYSTEM (not blind English).
    fun normalize(saved: String?): String = saved?.takeIf { it == STUDY || it in DICTIONARIES } ?: SYSTEM

    // The interface language actually used to pick a dictionary.
    val lang: String get() = when (code) {
        // An explicit choice is returned unchanged, because normalize already limited code to
        // these four values or the two sentinels.
        KO, EN, JA, ES -> code
        // For example, if studyLang is "es" the result is "es". If studyLang is "fr" the result is
        // EN, because no French dictionary exists.
        STUDY -> if (studyLang in DICTIONARIES) studyLang else EN
        else -> { // SYSTEM → device locale if supported, else English
            // This reads the current default locale on every access, so a change to the device
            // language is followed without calling init again.
            val dev = Locale.getDefault().language
            // EN is left out of the set because English is the result in either case. For example,
            // a device set to "de" gives "en", and one set to "ja" gives "ja".
            if (dev in setOf(KO, JA, ES)) dev else EN
        }
    }

    // Flat (key → string) dictionaries per language.
    val table: Map<String, Map<String, String>> = mapOf(
        "ja" to JA_MAP,
        "es" to ES_MAP,
    )
}

/**
 * This is used only by td, and only when lang is not "ko". Japanese and Spanish interfaces
 * therefore show these English seed labels, not labels in their own language. Keys must equal the
 * raw Korean seed text exactly; any other text passes through in Korean.
 */
private val DATA_EN: Map<String, String> = mapOf(
    // category / tab labels
    "오늘의 명언" to "Daily quotes",
    "짧은 한 문장 · 오프라인" to "One short line · offline",
    "실생활 표현" to "Everyday phrases",
    "미드에 자주 나오는 말 · 오프라인" to "Common TV-show phrases · offline",
    "약어·줄임말" to "Abbreviations",
    "채팅과 이메일의 약어 · 오프라인" to "Chat & email shorthand · offline",
    "🎧 실제 방송 · 5분 뉴스" to "🎧 Real broadcast · 5-min news",
    "🎧 실제 방송 · 30분" to "🎧 Real broadcast · 30 min",
    "🎧 실제 방송 음성" to "🎧 Real broadcast audio",
    // news categories
    "주요 뉴스" to "Top stories",
    "세계" to "World",
    "비즈니스" to "Business",
    "기술" to "Technology",
    "과학·환경" to "Science & environment",
    "1면" to "Front page",
    "헤드라인" to "Headlines",
    "사회" to "Society",
    "전체" to "All",
    "최신" to "Latest",
    // language names
    "영어 (English)" to "English",
    "스페인어 (Español)" to "Spanish (Español)",
    "프랑스어 (Français)" to "French (Français)",
    "독일어 (Deutsch)" to "German (Deutsch)",
    "일본어 (日本語)" to "Japanese (日本語)",
    "중국어 (中文)" to "Chinese (中文)",
    "포르투갈어 (Português)" to "Portuguese (Português)",
    "러시아어 (Русский)" to "Russian (Русский)",
    "아랍어 (العربية)" to "Arabic (العربية)",
    "이탈리아어 (Italiano)" to "Italian (Italiano)",
    "폴란드어 (Polski)" to "Polish (Polski)",
    "네덜란드어 (Nederlands)" to "Dutch (Nederlands)",
    "스웨덴어 (Svenska)" to "Swedish (Svenska)",
    "우크라이나어 (Українська)" to "Ukrainian (Українська)",
    "튀르키예어 (Türkçe)" to "Turkish (Türkçe)",
    "힌디어 (हिन्दी)" to "Hindi (हिन्दी)",
    "벵골어 (বাংলা)" to "Bengali (বাংলা)",
    "우르두어 (اردو)" to "Urdu (اردو)",
    "타밀어 (தமிழ்)" to "Tamil (தமிழ்)",
    "페르시아어 (فارسی)" to "Persian (فارسی)",
    "베트남어 (Tiếng Việt)" to "Vietnamese (Tiếng Việt)",
    "인도네시아어 (Indonesia)" to "Indonesian",
    "태국어 (ไทย)" to "Thai (ไทย)",
    "스와힐리어 (Kiswahili)" to "Swahili (Kiswahili)",
    "한국어" to "Korean (한국어)",
)

/**
 * t() uses this table when lang is "ja". The keys are the exact Korean ko arguments, including
 * line breaks, emoji and double spaces. For example, t("닫기", "Close") returns "閉じる". A Korean
 * string with no entry falls back to the English argument, not to Korean. Entries such as "지금까지 "
 * and "을 들려드려요" are fragments that are joined around other text, so their leading and trailing
 * spaces are part of the key.
 */
internal val JA_MAP: Map<String, String> = mapOf(
    "어떤 언어로\n아침을 시작할까요?" to "どの言語で\n朝を始めますか？",
    "나중에 언제든 바꿀 수 있어요." to "あとからいつでも変えられます。",
    "무엇을 들을까요?" to "何を聞きますか？",
    "매일 아침 여기서 한 편을 골라 들려드려요." to "毎朝ここから一つ選んでお届けします。",
    "언어 다시 고르기" to "言語を選び直す",
    "배운 단어" to "覚えた単語",
    "아직 없음" to "まだなし",
    "아침 테스트를 통과하면 여기에 쌓입니다." to "朝のテストに合格するとここに貯まります。",
    "돌아가기" to "戻る",
    "다음 알람" to "次のアラーム",
    "알람 꺼짐" to "アラームオフ",
    "들을 것" to "聞くもの",
    "요일별 언어" to "曜日ごとの言語",
    "온도 단위" to "温度の単位",
    "온도" to "温度",
    "언어" to "言語",
    "채널" to "チャンネル",
    "평일 기상" to "平日の起床",
    "주말 기상" to "週末の起床",
    "평일" to "平日",
    "주말" to "週末",
    "알람 끄는 법" to "アラームの止め方",
    "자연소리" to "自然の音",
    "몇 개 맞혀야 할까" to "何問正解で止まる？",
    "난이도" to "レベル",
    "관심 분야" to "興味のある分野",
    "낮에 한 번 더" to "昼にもう一度",
    "내 실력 확인" to "実力チェック",
    "테스트" to "テスト",
    "미리 들어보기" to "プレビュー",
    "미리보기도 진짜 알람과 똑같이 동작해요." to "プレビューも本物のアラームと同じ動きです。",
    "매일 같음" to "毎日同じ",
    "전체" to "すべて",
    "섭씨 °C" to "摂氏 °C",
    "화씨 °F" to "華氏 °F",
    "뉴스 듣고 단어 맞히기" to "ニュースを聞いて単語に答える",
    "단어만 맞히기" to "単語だけに答える",
    "🌊 자연소리로 깨우기 (시험 없음)" to "🌊 自然の音で起きる（テストなし）",
    "안 함" to "しない",
    "2시간 뒤" to "2時間後",
    "4시간 뒤" to "4時間後",
    "6시간 뒤" to "6時間後",
    "9시간 뒤" to "9時間後",
    "뉴스를 받아오는 중…" to "ニュースを取得中…",
    "오늘 아침" to "今朝",
    "기사 본문" to "記事本文",
    "🔊  다시 듣기" to "🔊  もう一度聞く",
    "⏩  30초 건너뛰기" to "⏩  30秒スキップ",
    "⏭  다음 뉴스" to "⏭  次のニュース",
    "오늘의 단어" to "今日の単語",
    "단어 테스트를 통과하면 알람을 끌 수 있어요." to "単語テストに合格するとアラームを止められます。",
    "오늘은 쉬어 갈까요?" to "今日は休みますか？",
    "네, 오늘은 그냥 끌게요" to "はい、今日はもう止めます",
    "아니요, 계속 들을래요" to "いいえ、続けて聞きます",
    "오늘은 푹 쉬세요" to "今日はゆっくり休んでください",
    "내일 아침에 다시 깨워 드릴게요." to "明日の朝、また起こします。",
    "닫기" to "閉じる",
    "이 뉴스에 나온 단어" to "このニュースに出た単語",
    "한 번 읽고 나면 바로 테스트합니다." to "一度読んだらすぐテストです。",
    "이 언어의 단어장이 아직 없어 영어로 출제합니다." to "この言語の単語帳がまだないため英語で出題します。",
    "테스트 시작" to "テスト開始",
    "뉴스로 돌아가기" to "ニュースに戻る",
    "뜻을 고르세요" to "意味を選んでください",
    "무슨 뜻일까요" to "どういう意味でしょう",
    "정답" to "正解",
    "못 맞혀도 알람 끄기" to "解けなくても止める",
    "시험을 그만두고 끌까요?" to "テストをやめて止めますか？",
    "네, 알람만 끌게요" to "はい、アラームだけ止めます",
    "아니요, 계속 풀래요" to "いいえ、続けます",
    "다시 볼까요" to "もう一度見ましょう",
    "이렇게 씁니다" to "こう使います",
    "이 문장에 나왔어요" to "この文に出てきました",
    "🔊  한 번 더 듣기" to "🔊  もう一度聞く",
    "계속하기" to "続ける",
    "좋은 아침입니다" to "おはようございます",
    "뉴스 계속 듣기" to "ニュースを聞き続ける",
    "메디테이션" to "メディテーション",
    "단어 목록을 불러오지 못했습니다." to "単語リストを読み込めませんでした。",
    "알람 끄기" to "アラームを止める",
    "문제가 있습니다" to "問題が発生しました",
    "뉴스를 못 불러왔어요 — 단어 문제로 대신합니다" to "ニュースを取得できず、単語問題に切り替えます",
    "아침 뉴스를 재생 중입니다" to "朝のニュースを再生中です",
    "아침에 본 단어, 기억나세요?" to "今朝の単語、覚えていますか？",
    "확인" to "OK",
    "이름" to "名前",
    "실제 방송 · 아래는 이 방송에 담긴 내용이며 광고가 섞여 있습니다" to "実際の放送 · 以下はその要約です。広告も録音に含まれます",
    "배경 사진" to "背景写真",
    "별점 · 의견 보내기" to "評価・ご意見",
    "관리자 · 분석" to "管理者・分析",
    "출처" to "出典",
    "시스템 따라가기" to "システムに合わせる",
    "학습 언어 따라가기" to "学習言語に合わせる",
    "시험 보고 알람 끄기" to "テストしてアラームを止める",
    "단어" to "単語",
    "맑음" to "晴れ",
    "대체로 맑음" to "おおむね晴れ",
    "구름 조금" to "所により曇り",
    "흐림" to "曇り",
    "안개" to "霧",
    "이슬비" to "霧雨",
    "어는 이슬비" to "着氷性の霧雨",
    "비" to "雨",
    "어는 비" to "着氷性の雨",
    "눈" to "雪",
    "소나기" to "にわか雨",
    "소나기눈" to "にわか雪",
    "뇌우" to "雷雨",
    "우박을 동반한 뇌우" to "ひょうを伴う雷雨",
    "취소" to "キャンセル",
    "그만두기" to "やめる",
    "밀어서 알람 끄기" to "スライドで停止",
    "가볍게 시작하기 좋아요" to "気軽に始めるのにぴったり",
    "아침에 딱 알맞은 분량이에요" to "朝にちょうどいい量です",
    "각오가 필요한 분량이에요" to "覚悟のいる量です",
    "초급 · 짧고 쉬운 문장" to "初級 · 短くやさしい文",
    "중급 · 일반 뉴스 수준" to "中級 · 一般ニュース程度",
    "고급 · 긴 문장과 어려운 어휘" to "上級 · 長文と難しい語彙",
    "빗소리" to "雨の音",
    "파도" to "波",
    "모닥불" to "たき火",
    "숲바람" to "森の風",
    "시냇물" to "小川",
    "창밖에 조용히 내리는 비" to "窓の外に静かに降る雨",
    "해변에 부서지는 파도" to "岸に砕ける波",
    "탁탁 튀는 장작불" to "パチパチはぜる薪の火",
    "새소리 섞인 아침 숲" to "鳥の声が混じる朝の森",
    "돌 사이를 흐르는 물" to "石の間を流れる水",
    "기초 핵심 어휘" to "基礎コア語彙",
    "비즈니스·경제" to "ビジネス・経済",
    "기술·과학" to "技術・科学",
    "시사·뉴스" to "時事・ニュース",
    "월" to "月",
    "화" to "火",
    "수" to "水",
    "목" to "木",
    "금" to "金",
    "토" to "土",
    "일" to "日",
    "한밤중" to "真夜中",
    "동트기 전" to "夜明け前",
    "이른 아침" to "早朝",
    "아침" to "朝",
    "한낮" to "昼",
    "해질녘" to "夕暮れ",
    "밤" to "夜",
    "앱" to "アプリ",
    "앱 언어" to "アプリの言語",
    "시스템 따라가기" to "システムに合わせる",
    "요일" to "曜日",
    "개 채널" to "チャンネル",
    "개" to "個",
    "지금까지 " to "これまで ",
    "켜면 " to "オンにすると ",
    "을 들려드려요" to " が流れます",
    " 난이도" to " のレベル",
    "기본" to "デフォルト",
)

/**
 * t() uses this table when lang is "es", with the same exact-key rule as JA_MAP. Some values are
 * empty strings, for example for "요일", "개" and "을 들려드려요". For these, t() returns "" and the
 * fragment disappears from the joined sentence in Spanish; it does not fall back to English.
 */
internal val ES_MAP: Map<String, String> = mapOf(
    "어떤 언어로\n아침을 시작할까요?" to "¿Con qué idioma\nempieza tu mañana?",
    "나중에 언제든 바꿀 수 있어요." to "Puedes cambiarlo cuando quieras.",
    "무엇을 들을까요?" to "¿Qué quieres escuchar?",
    "매일 아침 여기서 한 편을 골라 들려드려요." to "Cada mañana, una pieza de aquí.",
    "언어 다시 고르기" to "Elegir otro idioma",
    "배운 단어" to "Palabras aprendidas",
    "아직 없음" to "Aún nada",
    "아침 테스트를 통과하면 여기에 쌓입니다." to "Aprueba el test matinal y se acumulan aquí.",
    "돌아가기" to "Volver",
    "다음 알람" to "Próxima alarma",
    "알람 꺼짐" to "Alarma apagada",
    "들을 것" to "Para escuchar",
    "요일별 언어" to "Idioma por día",
    "온도 단위" to "Unidad de temperatura",
    "온도" to "Temperatura",
    "언어" to "Idioma",
    "채널" to "Canal",
    "평일 기상" to "Despertar entre semana",
    "주말 기상" to "Despertar el fin de semana",
    "평일" to "Entre semana",
    "주말" to "Fin de semana",
    "알람 끄는 법" to "Cómo se apaga",
    "자연소리" to "Sonido natural",
    "몇 개 맞혀야 할까" to "Palabras para aprobar",
    "난이도" to "Nivel",
    "관심 분야" to "Temas",
    "낮에 한 번 더" to "Repaso más tarde",
    "내 실력 확인" to "Comprobar mi nivel",
    "테스트" to "Test",
    "미리 들어보기" to "Vista previa",
    "미리보기도 진짜 알람과 똑같이 동작해요." to "La vista previa funciona igual que la alarma real.",
    "매일 같음" to "Igual cada día",
    "전체" to "Todos",
    "섭씨 °C" to "Celsius °C",
    "화씨 °F" to "Fahrenheit °F",
    "뉴스 듣고 단어 맞히기" to "Escuchar noticias y acertar palabras",
    "단어만 맞히기" to "Solo palabras",
    "🌊 자연소리로 깨우기 (시험 없음)" to "🌊 Despertar con sonidos naturales (sin test)",
    "안 함" to "No",
    "2시간 뒤" to "En 2 horas",
    "4시간 뒤" to "En 4 horas",
    "6시간 뒤" to "En 6 horas",
    "9시간 뒤" to "En 9 horas",
    "뉴스를 받아오는 중…" to "Cargando noticias…",
    "오늘 아침" to "Esta mañana",
    "기사 본문" to "Texto del artículo",
    "🔊  다시 듣기" to "🔊  Repetir",
    "⏩  30초 건너뛰기" to "⏩  Saltar 30 s",
    "⏭  다음 뉴스" to "⏭  Siguiente noticia",
    "오늘의 단어" to "Palabras del día",
    "단어 테스트를 통과하면 알람을 끌 수 있어요." to "Aprueba el test de palabras para apagar la alarma.",
    "오늘은 쉬어 갈까요?" to "¿Descansamos hoy?",
    "네, 오늘은 그냥 끌게요" to "Sí, hoy la apago sin más",
    "아니요, 계속 들을래요" to "No, sigo escuchando",
    "오늘은 푹 쉬세요" to "Descansa bien hoy",
    "내일 아침에 다시 깨워 드릴게요." to "Te despierto mañana por la mañana.",
    "닫기" to "Cerrar",
    "이 뉴스에 나온 단어" to "Palabras de esta noticia",
    "한 번 읽고 나면 바로 테스트합니다." to "Léelas una vez y llega el test.",
    "이 언어의 단어장이 아직 없어 영어로 출제합니다." to "Aún no hay lista para este idioma; el test será en inglés.",
    "테스트 시작" to "Empezar el test",
    "뉴스로 돌아가기" to "Volver a las noticias",
    "뜻을 고르세요" to "Elige el significado",
    "무슨 뜻일까요" to "¿Qué significa?",
    "정답" to "Correcto",
    "못 맞혀도 알람 끄기" to "Apagar aunque falle",
    "시험을 그만두고 끌까요?" to "¿Dejar el test y apagarla?",
    "네, 알람만 끌게요" to "Sí, solo apagar la alarma",
    "아니요, 계속 풀래요" to "No, sigo",
    "다시 볼까요" to "Veámoslo otra vez",
    "이렇게 씁니다" to "Se usa así",
    "이 문장에 나왔어요" to "Apareció en esta frase",
    "🔊  한 번 더 듣기" to "🔊  Escuchar otra vez",
    "계속하기" to "Continuar",
    "좋은 아침입니다" to "Buenos días",
    "뉴스 계속 듣기" to "Seguir escuchando",
    "메디테이션" to "Meditación",
    "단어 목록을 불러오지 못했습니다." to "No se pudo cargar la lista de palabras.",
    "알람 끄기" to "Apagar alarma",
    "문제가 있습니다" to "Algo salió mal",
    "뉴스를 못 불러왔어요 — 단어 문제로 대신합니다" to "Sin noticias — pasamos a palabras",
    "아침 뉴스를 재생 중입니다" to "Reproduciendo tu resumen matinal",
    "아침에 본 단어, 기억나세요?" to "¿Recuerdas las palabras de esta mañana?",
    "확인" to "Listo",
    "이름" to "Nombre",
    "실제 방송 · 아래는 이 방송에 담긴 내용이며 광고가 섞여 있습니다" to "Emisión real · resumen abajo; los anuncios forman parte de la grabación",
    "배경 사진" to "Fondo de pantalla",
    "별점 · 의견 보내기" to "Valorar · Enviar comentarios",
    "관리자 · 분석" to "Admin · Analíticas",
    "출처" to "Créditos",
    "시스템 따라가기" to "Seguir el sistema",
    "학습 언어 따라가기" to "Seguir el idioma de estudio",
    "시험 보고 알람 끄기" to "Haz el test y apaga la alarma",
    "단어" to "Palabras",
    "맑음" to "Despejado",
    "대체로 맑음" to "Mayormente despejado",
    "구름 조금" to "Parcialmente nublado",
    "흐림" to "Nublado",
    "안개" to "Niebla",
    "이슬비" to "Llovizna",
    "어는 이슬비" to "Llovizna helada",
    "비" to "Lluvia",
    "어는 비" to "Lluvia helada",
    "눈" to "Nieve",
    "소나기" to "Chubascos",
    "소나기눈" to "Chubascos de nieve",
    "뇌우" to "Tormenta",
    "우박을 동반한 뇌우" to "Tormenta con granizo",
    "취소" to "Cancelar",
    "그만두기" to "Dejar",
    "밀어서 알람 끄기" to "Desliza para apagar",
    "가볍게 시작하기 좋아요" to "Un comienzo suave",
    "아침에 딱 알맞은 분량이에요" to "Justo para una mañana",
    "각오가 필요한 분량이에요" to "Eso exige compromiso",
    "초급 · 짧고 쉬운 문장" to "Inicial · frases cortas y fáciles",
    "중급 · 일반 뉴스 수준" to "Intermedio · noticias corrientes",
    "고급 · 긴 문장과 어려운 어휘" to "Avanzado · prosa larga y densa",
    "빗소리" to "Lluvia",
    "파도" to "Olas",
    "모닥불" to "Hoguera",
    "숲바람" to "Bosque",
    "시냇물" to "Arroyo",
    "창밖에 조용히 내리는 비" to "Lluvia suave tras la ventana",
    "해변에 부서지는 파도" to "Olas rompiendo en la orilla",
    "탁탁 튀는 장작불" to "Leña crepitando",
    "새소리 섞인 아침 숲" to "Bosque matinal con pájaros",
    "돌 사이를 흐르는 물" to "Agua entre las piedras",
    "기초 핵심 어휘" to "Vocabulario esencial",
    "비즈니스·경제" to "Negocios y economía",
    "기술·과학" to "Tecnología y ciencia",
    "시사·뉴스" to "Actualidad",
    "월" to "Lun",
    "화" to "Mar",
    "수" to "Mié",
    "목" to "Jue",
    "금" to "Vie",
    "토" to "Sáb",
    "일" to "Dom",
    "한밤중" to "Plena noche",
    "동트기 전" to "Antes del alba",
    "이른 아침" to "Madrugada",
    "아침" to "Mañana",
    "한낮" to "Mediodía",
    "해질녘" to "Atardecer",
    "밤" to "Noche",
    "앱" to "App",
    "앱 언어" to "Idioma de la app",
    "시스템 따라가기" to "Seguir el sistema",
    "요일" to "",
    "개 채널" to " canales",
    "개" to "",
    "지금까지 " to "Hasta ahora ",
    "켜면 " to "Enciende para oír ",
    "을 들려드려요" to "",
    " 난이도" to " · nivel",
    "기본" to "Predeterminado",
)

/** 현재 언어의 문자열을 고른다: ko 는 ko, en 은 en, 그 외 언어는 사전에서 찾고 없으면 en */
fun t(ko: String, en: String): String = when (I18n.lang) {
    "ko" -> ko
    "en" -> en // en은 베이스 사전이 없어 값 그대로
    else -> I18n.table[I18n.lang]?.get(ko) ?: en // 사전에 없으면 영어
}

/** 시드 데이터(카테고리/언어 라벨)용 — 한국어가 아니면 영어 값으로 치환, 없으면 그대로(한국어) */
fun td(raw: String): String {
    // For example, with lang "ja", td("세계") returns "World" and td("기타") returns "기타". With lang
    // "ko", the raw text is always returned without any lookup.
    return if (I18n.lang == "ko") raw else DATA_EN[raw] ?: raw
}
