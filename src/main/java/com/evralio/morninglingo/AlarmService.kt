package com.evralio.morninglingo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import org.json.JSONArray
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The ringing alarm: started by the alarm receiver or by the main screen's preview, it opens
 * AlarmActivity and, by mode, reads the news, rings the bell, plays a nature sound or watches
 * the music. AlarmActivity drives it through the companion's calls.
 */
class AlarmService : Service() {
    private val ui = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var waiting: Pair<String, String>? = null // (text, utterance id) said before TTS is ready
    private var locale: Locale = Locale.ENGLISH
    private var stories: List<Article> = emptyList()
    private var index = 0
    private var story: MediaPlayer? = null
    private var bell: MediaPlayer? = null
    private var sounds: Sounds? = null
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (running !== this) begin(intent?.getBooleanExtra(AlarmActivity.EXTRA_PREVIEW, false) == true)
        return START_NOT_STICKY
    }

    private fun begin(preview: Boolean) {
        running = this
        articles = emptyList(); nowPlaying = null; canDismiss = false; playingAudio = false
        I18n.init(this)
        val screen = Intent(this, AlarmActivity::class.java)
            .putExtra(AlarmActivity.EXTRA_PREVIEW, preview)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startForeground(NOTIFICATION_ID, notification(screen))
        val s = Prefs.load(this)
        val lang = Schedule.languageToday(s)
        locale = Locale.forLanguageTag(lang)
        if (!preview) Stats.fire(this, s.mode, lang)
        startActivity(screen)
        when (s.mode) {
            "meditation" -> sounds = Sounds(this, Sounds.Preset.of(s.sound)).also { it.start() }
            "music" -> ui.postDelayed({
                if (!getSystemService(AudioManager::class.java).isMusicActive) ringBell()
            }, MUSIC_GRACE_MS)
            "words" -> ringBell()
            else -> news(s, lang)
        }
    }

    private fun notification(screen: Intent): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("alarm", t("알람", "Alarm"), NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(this, 33, screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "alarm")
            .setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(t("아침 뉴스를 재생 중입니다", "Playing the morning news"))
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setOngoing(true)
            .build()
    }

    /** Fetches the day's feed off the main thread, then reads the stories one after another. */
    private fun news(s: Settings, lang: String) {
        val feed = runCatching { Feeds.resolve(Feeds.load(this), lang, s.feedUrl) }.getOrNull()
        if (feed == null) { canDismiss = true; return }
        locale = Locale.forLanguageTag(feed.locale)
        val level = s.levelFor(lang)
        thread {
            val items = runCatching {
                if (feed.url.startsWith(ASSET)) pack(feed.url.removePrefix(ASSET))
                else News.fetch(feed.url, LIMIT)
            }.onFailure { Log.w(TAG, "feed ${feed.url} failed", it) }.getOrDefault(emptyList())
            val ordered = if (feed.audio) items
                else items.sortedBy { level.mismatch(readingEase("${it.title}. ${it.summary}")) }
            ui.post {
                if (running !== this) return@post
                stories = ordered
                articles = ordered
                canDismiss = true
                play(0)
            }
        }
    }

    /** An offline pack in assets: [{"title", "summary", "meaning", "note"}, …]. */
    private fun pack(asset: String): List<Article> {
        val arr = JSONArray(assets.open(asset).bufferedReader().use { it.readText() })
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Article(it.getString("title"), it.optString("summary"), null,
                it.optString("meaning").ifEmpty { null }, it.optString("note").ifEmpty { null })
        }
    }

    /** Starts story [i] from its beginning: its audio when it has some, else read aloud. */
    private fun play(i: Int) {
        releaseStory()
        val article = stories.getOrNull(i) ?: return
        index = i
        nowPlaying = article.title
        playingAudio = article.audio != null
        val audio = article.audio ?: return speak("${article.title}. ${article.summary}", STORY)
        story = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(attributes())
                setDataSource(audio)
                setOnPreparedListener { if (bell == null) it.start() }
                setOnCompletionListener { ui.post { play(index + 1) } }
                prepareAsync()
            }
        }.onFailure { Log.w(TAG, "audio $audio failed", it) }.getOrNull()
    }

    private fun speak(text: String, id: String) {
        val engine = tts ?: TextToSpeech(this) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) waiting?.let { (text, id) -> speak(text, id) }
            waiting = null
        }.also { created ->
            tts = created
            created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onError(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    if (utteranceId == STORY) ui.post { play(index + 1) }
                }
            })
        }
        if (!ttsReady) { waiting = text to id; return }
        engine.language = locale
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    private fun attributes() = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    /** The alarm bell, looping until the next say or stop. */
    private fun ringBell() {
        if (bell != null || listening) return
        story?.runCatching { if (isPlaying) pause() }
        bell = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(attributes())
                setDataSource(this@AlarmService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare()
                start()
            }
        }.onFailure { Log.w(TAG, "bell failed", it) }.getOrNull()
    }

    private fun silenceBell() {
        bell?.runCatching { stop(); release() }
        bell = null
    }

    private fun releaseStory() {
        story?.runCatching { release() }
        story = null
    }

    /** Ends speech, players, sounds and the bell. */
    private fun halt() {
        ui.removeCallbacksAndMessages(null)
        tts?.runCatching { stop(); shutdown() }
        tts = null
        releaseStory()
        silenceBell()
        sounds?.stop()
        sounds = null
        if (running === this) running = null
    }

    override fun onDestroy() {
        halt()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MorningLingo"
        private const val NOTIFICATION_ID = 1
        private const val ASSET = "asset:"
        private const val STORY = "story"
        private const val SAY = "say"
        private const val LIMIT = 10
        private const val MUSIC_GRACE_MS = 30_000L

        private var running: AlarmService? = null

        /** The stories of this morning's feed, once fetched. */
        @Volatile var articles: List<Article> = emptyList()
            private set
        /** Title of the story being read or played. */
        @Volatile var nowPlaying: String? = null
            private set
        /** True once the fetch has ended, with stories or without. */
        @Volatile var canDismiss = false
            private set
        /** True while the current story is real broadcast audio. */
        @Volatile var playingAudio = false
            private set

        fun ring(c: Context) { running?.ringBell() }

        /** Silences the bell and speaks [text] in the day's language. */
        fun say(c: Context, text: String) {
            running?.run { silenceBell(); speak(text, SAY) }
        }

        fun replay(c: Context) { running?.run { play(index) } }

        fun forward(c: Context) {
            running?.story?.runCatching { seekTo(currentPosition + 30_000) }
        }

        fun skip(c: Context) { running?.run { play(index + 1) } }

        /** After the test: the broadcast goes on, and nothing rings any more. */
        fun listen(c: Context) {
            running?.run { silenceBell(); listening = true; play(index) }
        }

        fun stop(c: Context) { running?.run { halt(); stopSelf() } }

        /**
         * Flesch reading ease (higher = easier): long sentences and many syllables a word lower it.
         */
        private fun readingEase(text: String): Double {
            val words = Regex("[\\p{L}']+").findAll(text).map { it.value.lowercase() }.toList()
            if (words.isEmpty()) return 100.0
            val sentences = text.split(Regex("[.!?。！？]+")).count { it.isNotBlank() }.coerceAtLeast(1)
            val syllables = words.sumOf { w -> Regex("[aeiouy]+").findAll(w).count().coerceAtLeast(1) }
            return 206.835 - 1.015 * words.size / sentences - 84.6 * syllables / words.size
        }
    }
}
