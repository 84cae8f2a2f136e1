/*
 * At process start, installs crash logging and initializes Graph. It raises an old 7-day audio
 * retention to 30 days, only once. It clears the Whisper fallback flag so SenseVoice is tried
 * again, schedules jobs, then recovers the audio journal and transcribes on the io executor.
 */
package cn.elteren.recorder

import android.app.Application

class RecorderApp : Application() {
    override fun onCreate() {
        super.onCreate(); CrashLog.install(this); Graph.init(this)
        if (!Graph.prefs.getBoolean("audio_days_migrated_220", false)) {
            if (Graph.prefs.getInt("audio_days", 30) == 7) Graph.prefs.edit().putInt("audio_days", 30).apply()
            Graph.prefs.edit().putBoolean("audio_days_migrated_220", true).apply()
        }
        Graph.prefs.edit().putBoolean("fallback", false).apply()
        Jobs.schedule(this)
        // The countDown sits in finally, so waiters on Graph.recovered are released even if
        // recovery or transcription throws.
        Graph.io.execute { try { AudioJournal.recover(this); Jobs.transcribe(this) } finally { Graph.recovered.countDown() } }
    }
}
