/*
 * Runs continuous microphone recording as a foreground service and writes the audio to journal
 * files, logging every stretch that was not recorded as a gap. onStartCommand turns intents into
 * work on a single-thread control executor. There, begin() opens the microphone and starts a
 * capture thread, which splits the samples into 320-sample frames. Each frame updates the level
 * meter, feeds the optional voice detectors and is written to the journal. pause(), the
 * audio-focus and recording callbacks, and the one-second tick() share the running, mic and gap
 * fields and persist state in preferences, so a restarted process can close a gap left open.
 */
package cn.elteren.recorder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.LocalTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Being a Service, all lifecycle callbacks and intent dispatch arrive on the main thread, while
 * begin() and tick() run on the control executor.
 */
class RecordingService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. Volatile so other threads see the change.
         */
        @Volatile var alive = false
        private val levels = ArrayDeque<Float>()
        /**
         * Keeps at most the 80 most recent smoothed levels and drops the oldest first. It is
         * synchronized on the companion because the capture thread writes while other threads
         * read.
         */
        @Synchronized fun pushLevel(v: Float) { levels.addLast(v); while (levels.size > 80) levels.removeFirst() }
        /**
         * Returns a copy, so callers can iterate without holding the lock.
         */
        @Synchronized fun levelsSnapshot() = ArrayList(levels)
        @Synchronized fun clearLevels() { levels.clear() }

        /**
         * Adds up the length of each chunk whose start date is today. A chunk still marked
         * "writing" counts up to now, so a chunk started at 10:00 adds 5 minutes at 10:05. A chunk
         * that crosses midnight counts under its start day.
         */
        fun todayRecordedMs(): Long {
            val current = now()
            return Graph.db.chunks()
                .filter { dateOf(it.start) == today() }
                .sumOf { (if (it.status == "writing") current else it.end) - it.start }
                .coerceAtLeast(0L)
        }

        /**
         * Checks the permission before starting, because a service started without it could not
         * record. Any failure to start in the foreground becomes an error state plus alert 210 and
         * is not rethrown.
         */
        fun tryStart(c: Context, action: String) {
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                Graph.state("error", "录音权限未开启，请打开 App 授权")
                Channels.alert(c, 210, "请打开 App 授予录音权限")
                return
            }
            try {
                ContextCompat.startForegroundService(
                    c, Intent(c, RecordingService::class.java).setAction(action)
                )
            } catch (e: Throwable) {
                Graph.state("error", "系统限制后台恢复，请打开 App 恢复录音")
                Channels.alert(c, 210, "系统限制后台恢复，点此打开 App 继续录音")
            }
        }
    }

    /**
     * Delivers the audio-focus and recording-configuration callbacks on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs begin(), tick(), maybeResume() and stopSelf() one at a time, so these steps never
     * overlap each other.
     */
    private val control = Executors.newSingleThreadScheduledExecutor()
    private lateinit var manager: AudioManager
    private lateinit var focus: AudioFocusRequest
    /**
     * The file currently being written. It is null between rotations, while voice-operated
     * recording is paused, and after a low-battery save.
     */
    private var journal: AudioJournal? = null
    /**
     * Volatile because the recording callback reads it on the main thread while the capture thread
     * clears it.
     */
    @Volatile private var mic: Microphone? = null
    private var thread: Thread? = null
    /**
     * True only between a successful start and a pause or capture failure. The capture loop
     * re-checks it after each read.
     */
    @Volatile private var running = false
    /**
     * Set once in onDestroy. It makes begin() and tick() return at once.
     */
    @Volatile private var closed = false

    override fun onCreate() {
        super.onCreate()
        alive = true
        Channels.create(this)
        try {
            // If this throws, the service stops before manager and focus are assigned, which is
            // why onDestroy checks whether they are initialized.
            startForeground(100, notification())
        } catch (e: RuntimeException) {
            Graph.state("error", "系统限制后台麦克风启动，请打开 App 恢复录音")
            Channels.alert(this, 210, "系统限制后台麦克风启动，请打开 App 恢复录音")
            stopSelf()
            return
        }
        // Restores a gap that pause() or a capture failure opened before the process died, so the
        // next begin() or stop can still close it.
        gapStart = Graph.prefs.getLong("open_gap_start", 0)
        gapReason = Graph.prefs.getString("open_gap_reason", "") ?: ""
        manager = getSystemService(AudioManager::class.java)
        // The focus request is only used so the listener below can learn when another app takes
        // the audio and when it gives it back.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(focusListener, main)
            .build()
        // On Q and later this reports when the platform silences this client's recording session.
        manager.registerAudioRecordingCallback(recordingCallback, main)
        // Runs tick() once a second from the start. runCatching matters because a scheduled task
        // that throws would stop being repeated.
        control.scheduleWithFixedDelay({ runCatching { tick() } }, 0, 1, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as in a sticky restart, is handled as RECOVER.
        when (intent?.action ?: "RECOVER") {
            "START", "RESUME" -> {
                // Committed synchronously, so RECOVER, tick() and maybeResume() see the wish
                // before begin() runs.
                Graph.prefs.edit().putBoolean("wanted", true).commit()
                // Queued to the control executor because begin() blocks on Graph.recovered and
                // must not hold up the main thread.
                control.execute { begin() }
            }
            "PAUSE" -> pause("user", "已暂停录音，麦克风已关闭")
            "MARK" -> if (Graph.state() == "recording") Graph.db.addMarker(now())
            "STOP" -> {
                Graph.prefs.edit().putBoolean("wanted", false).commit()
                // The "stop" reason closes any open gap at once instead of opening a new one.
                pause("stop", "")
                Jobs.summary(this)
                // Queued behind earlier control tasks, including the thread join that pause()
                // schedules, so the service stops only after them.
                control.execute { stopSelf() }
            }
            "OVERRIDE" -> {
                SensitivePeriods.overrideCurrent()
                Graph.prefs.edit().putBoolean("wanted", true).commit()
                control.execute { begin() }
            }
            "RECOVER" -> if (Graph.prefs.getBoolean("wanted", false) && Graph.state() != "paused") {
                control.execute { begin() }
            }
        }
        // Asks the system to recreate the service after it is killed, which leads back to RECOVER
        // through a null intent.
        return START_STICKY
    }

    /**
     * Builds the notification from the current state on each call. The first action pauses while
     * recording and otherwise only opens the app, and the mark action appears only while
     * recording.
     */
    private fun notification(): Notification {
        val state = Graph.state()
        val recording = state == "recording"
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, Channels.RECORD).setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(
                when (state) {
                    "recording" -> "● 正在录音"
                    "paused" -> "已暂停"
                    "error" -> "录音已中断"
                    else -> "已停止"
                }
            )
            .setContentText(
                if (recording) "音频只存本机 · ${elapsed(todayRecordedMs())} · 有效语音 ${elapsed(LiveVad.todayMs(this))}"
                else Graph.prefs.getString("detail", "麦克风已关闭")
            )
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, if (recording) "暂停" else "打开后恢复", if (recording) action("PAUSE") else open)
            .addAction(0, "停止", action("STOP"))
        if (recording) {
            builder.addAction(0, "🔖 打点", action("MARK"))
        }
        return builder
            .build()
    }

    /**
     * Uses the action name's hash as the request code, so each action gets its own PendingIntent
     * instead of replacing another.
     */
    private fun action(action: String) = PendingIntent.getService(
        this, action.hashCode(), Intent(this, RecordingService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Uses the same id as startForeground, so it replaces the foreground notification.
     */
    private fun updateNotification() =
        getSystemService(NotificationManager::class.java).notify(100, notification())

    /**
     * Synchronized with pause(), so a pause cannot slip in halfway through a start.
     */
    @Synchronized private fun begin() {
        Graph.recovered.await()
        if (closed || running) return
        // The previous capture thread may still be in wrapUp with the old microphone, so begin()
        // tries again every 100 ms instead of opening a second capture.
        if (thread?.isAlive == true) { control.schedule({ begin() }, 100, TimeUnit.MILLISECONDS); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Graph.state("error", "录音权限未开启，点此重新授权")
            updateNotification(); return
        }
        // Refuses to start below 200 MB free, the same limit tick() uses to pause.
        if (Graph.available() < 200_000_000) {
            Graph.state("error", "存储已满，录音已暂停，请清理后手动恢复")
            updateNotification(); return
        }
        val active = SensitivePeriods.active()
        if (active.isNotEmpty()) {
            // Shows the latest end among all active periods, since recording can only resume after
            // every one of them has ended.
            pause("sensitive", "敏感时段已自动暂停，将于 ${clock(active.maxOf { it.end })} 恢复")
            return
        }
        try {
            val microphone = Microphone.open()
            mic = microphone
            manager.requestAudioFocus(focus)
            microphone.start()
            running = true
            val lastHeartbeat = Graph.prefs.getLong("heartbeat", 0)
            // Must run before the state is set to "recording". A recording state with a heartbeat
            // older than 2 s means the process died without pausing, so the gap runs from that
            // heartbeat to now. For example, a heartbeat at 10:00:00 and a start at 10:03:00 give
            // a 3-minute gap.
            if (Graph.state() == "recording" && lastHeartbeat > 0 && now() - lastHeartbeat > 2_000) {
                Graph.db.gap(lastHeartbeat, now(), "system")
                Graph.prefs.edit().putString("interruption_notice", "录音曾于 ${clock(lastHeartbeat)} 被系统中断，缺失约 ${elapsed(now() - lastHeartbeat)}").commit()
            }
            if (gapStart > 0) {
                Graph.db.gap(gapStart, now(), gapReason)
                gapStart = 0
                Graph.prefs.edit().remove("open_gap_start").remove("open_gap_reason").apply()
            }
            val vorGap = Graph.prefs.getLong("vor_gap_start", 0)
            if (vorGap > 0) {
                // Ends the leftover voice-operated gap at the last heartbeat, the last moment the
                // old capture was known to be alive.
                Graph.db.gap(vorGap, Graph.prefs.getLong("heartbeat", vorGap), "vor")
                Graph.prefs.edit().remove("vor_gap_start").apply()
            }
            Graph.state("recording")
            // Writes a fresh heartbeat before the thread starts, so the check above cannot fire
            // for this session.
            Graph.prefs.edit().putLong("heartbeat", now()).commit()
            updateNotification()
            Thread(
                { capture(microphone) },
                "microphone-capture"
            ).also { thread = it }.start()
        } catch (e: Throwable) {
            // Undoes the partial start, and alert 201 tells the user to act, because no automatic
            // retry is set up here.
            mic?.close()
            mic = null
            running = false
            Graph.state("error", "录音未恢复，点此重新开始；检查麦克风权限与占用")
            updateNotification()
            Channels.alert(this, 201, "录音未恢复，请打开 App 检查权限与麦克风占用")
        }
    }

    /**
     * Runs on its own thread until running turns false, closed is set or an error occurs, then
     * always ends through wrapUp. "recorded" counts milliseconds at 20 per written frame and
     * carries on from the persisted total.
     */
    private fun capture(m: Microphone) {
        var pending = ShortArray(0)
        var flushed = now()
        var recorded = Graph.prefs.getLong("recorded_total", 0)
        var samples = 0L
        // Both detectors are optional. If the model is not ready or the constructor throws, the
        // detector stays null and recording continues without it.
        var liveVad = if (Models.ready(this, "vad")) runCatching { LiveVad(this) }.getOrNull() else null
        var vor = if (Graph.prefs.getBoolean("vor_enabled", false) && Models.ready(this, "vad"))
            runCatching { VorGate(this) }.getOrNull() else null
        var vorPaused = false
        var level = 0f
        val power = getSystemService(PowerManager::class.java)
        var interactive = true
        var vorSkipped = 0L

        // Takes the buffered frames from the gate and moves the new journal's start back by 20 ms
        // per frame, so 15 buffered frames start it 300 ms early. It then writes those frames and
        // ends the voice-operated gap at that earlier time.
        fun vorResume() {
            val gate = vor ?: return
            val preRoll = gate.drainRing()
            val startAt = now() - preRoll.size * 20
            journal = AudioJournal(this, startAt)
            preRoll.forEach { frame -> journal!!.write(frame); samples++; recorded += 20 }
            val oldGap = Graph.prefs.getLong("vor_gap_start", 0)
            if (oldGap > 0) {
                Graph.db.gap(oldGap, startAt, "vor")
                Graph.prefs.edit().remove("vor_gap_start").apply()
            }
            vorPaused = false
            Graph.prefs.edit().putBoolean("vor_paused", false).apply()
        }

        // Releases the detectors, closes any voice-operated gap at now and closes the journal and
        // microphone. It clears mic only if the field still points to this microphone. The final
        // commit persists the totals and heartbeat before transcription is queued.
        fun wrapUp() {
            runCatching { liveVad?.flush() }
            runCatching { liveVad?.release() }
            runCatching { vor?.release() }
            vor = null
            val oldGap = Graph.prefs.getLong("vor_gap_start", 0)
            if (oldGap > 0) {
                Graph.db.gap(oldGap, now(), "vor")
                Graph.prefs.edit().remove("vor_gap_start").apply()
            }
            Graph.prefs.edit().putBoolean("vor_paused", false).apply()
            running = false
            runCatching { journal?.close() }
            journal = null
            m.close()
            if (mic === m) mic = null
            Graph.prefs.edit().putLong("recorded_total", recorded).putLong("heartbeat", now()).commit()
            Jobs.transcribe(this)
            updateNotification()
        }

        var broken = false
        // If the priority cannot be raised, broken is set, the loop never runs, and the failure
        // path below records a system gap.
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
            .onFailure { broken = true }
        try {
            while (!broken && running && !closed) {
                val frames = m.read()
                // pause() may have stopped the microphone while read() was waiting, so the samples
                // just read are dropped.
                if (!running) break
                pending += frames
                // Process in 320-sample frames, each counted as 20 ms of audio
                while (pending.size >= 320 && running) {
                    val frame = pending.copyOfRange(0, 320)
                    pending = pending.copyOfRange(320, pending.size)
                    // Root mean square of the frame, with each sample scaled to the range −1 to 1.
                    val rms = sqrt(frame.sumOf { (it / 32768.0) * (it / 32768.0) } / 320)
                    // Smoothing that keeps 60% of the old level. An RMS of 0.1 is multiplied by 4
                    // to 0.4, so from a level of 0 the new level is 0.16.
                    level = level * 0.6f + (rms.toFloat() * 4f).coerceIn(0f, 1f) * 0.4f
                    pushLevel(level)
                    // The live detector is fed only while the screen is interactive. If it fails,
                    // it is dropped until the next rotation recreates it.
                    if (interactive) runCatching { liveVad?.feed(frame) }.onFailure { liveVad = null }
                    val gate = vor
                    if (gate != null) {
                        val wasPaused = vorPaused
                        // If the gate fails, the frame is treated as speech and the gate is
                        // dropped, so audio keeps being written.
                        val speech = runCatching { gate.feed(frame) }
                            .onFailure { vor = null }.getOrDefault(true)
                        vorPaused = gate.paused
                        // Entering the paused state closes the journal and persists when the gap
                        // began. Leaving it reopens the journal through vorResume with the
                        // buffered frames.
                        if (vorPaused && !wasPaused) {
                            runCatching { journal?.close() }
                            journal = null
                            Graph.prefs.edit()
                                .putLong("vor_gap_start", now())
                                .putBoolean("vor_paused", true).apply()
                        } else if (!vorPaused && wasPaused) {
                            vorResume()
                        }
                        // Frames without speech are skipped instead of written
                        if (!speech) {
                            vorSkipped += 20
                            // This check is repeated here because continue skips the low-battery
                            // check at the end of the loop.
                            if (saveRequested) {
                                saveRequested = false
                                runCatching { journal?.close() }
                                journal = null
                                Graph.prefs.edit().putLong("low_battery_saved", now()).apply()
                            }
                            continue
                        }
                    }
                    // Opened lazily, so each new file's start time is the time of its first frame.
                    if (journal == null) journal = AudioJournal(this, now())
                    journal!!.write(frame)
                    samples++; recorded += 20
                    // Rotate the journal file every 15000 frames
                    if (samples % 15_000 == 0L) {
                        journal!!.close()
                        journal = null
                        Jobs.transcribe(this)
                        if (liveVad == null && Models.ready(this, "vad")) {
                            liveVad = runCatching { LiveVad(this) }.getOrNull()
                        }
                    }
                    // Closing the journal finalizes what has been recorded so far. The next frame
                    // opens a new file.
                    if (saveRequested) {
                        saveRequested = false
                        runCatching { journal?.close() }
                        journal = null
                        Graph.prefs.edit().putLong("low_battery_saved", now()).apply()
                    }
                }
                // About once a second it refreshes the screen state and persists the heartbeat
                // that begin() uses to detect a dead process.
                if (now() - flushed >= 1_000) {
                    flushed = now()
                    interactive = power.isInteractive
                    Graph.prefs.edit()
                        .putLong("heartbeat", now())
                        .putLong("recorded_total", recorded)
                        .apply()
                    if (vorSkipped > 0) {
                        // The daily skipped total restarts whenever the stored day differs from
                        // today.
                        val sameDay = Graph.prefs.getString("vor_skipped_day", "") == today()
                        val total = (if (sameDay) Graph.prefs.getLong("vor_skipped_ms", 0) else 0) + vorSkipped
                        Graph.prefs.edit().putString("vor_skipped_day", today()).putLong("vor_skipped_ms", total).apply()
                        vorSkipped = 0
                    }
                    // Follows the setting while capture runs. When the feature is turned off
                    // during a pause, vorResume runs first so the buffered frames are written and
                    // the gap is closed.
                    if (Graph.prefs.getBoolean("vor_enabled", false)) {
                        if (vor == null && Models.ready(this, "vad")) {
                            vor = runCatching { VorGate(this) }.getOrNull()
                        }
                    } else if (vor != null) {
                        if (vorPaused) vorResume()
                        runCatching { vor?.release() }
                        vor = null; vorPaused = false
                        Graph.prefs.edit().putBoolean("vor_paused", false).apply()
                    }
                }
            }
        } catch (e: Throwable) {
            broken = true
        }
        // Only a failure that pause() did not cause opens a system gap. It is persisted so the
        // next begin(), even in a new process, can close it.
        if (broken && running) {
            running = false
            gapStart = now()
            gapReason = "system"
            Graph.prefs.edit().putLong("open_gap_start", gapStart).putString("open_gap_reason", gapReason).apply()
            Graph.state("error", "录音写入或麦克风读取失败，已保留数据；请清理空间后恢复")
            Channels.alert(this, 202, "录音中断，已保留数据，请打开 App 检查")
        }
        wrapUp()
    }

    /**
     * Synchronized with begin(). An existing open gap keeps its original start and reason. A "mic"
     * reason shows as an error and every other reason except stop shows as paused. pause_reason
     * and pause_since drive the resume and reminder logic in tick().
     */
    @Synchronized private fun pause(reason: String, detail: String) {
        val wasRunning = running
        running = false
        mic?.stop()
        clearLevels()
        if (reason != "stop" && gapStart == 0L) {
            gapStart = now()
            gapReason = reason
            Graph.prefs.edit().putLong("open_gap_start", gapStart).putString("open_gap_reason", reason).apply()
        }
        if (reason == "stop") {
            if (gapStart > 0) {
                Graph.db.gap(gapStart, now(), gapReason)
                gapStart = 0
                Graph.prefs.edit().remove("open_gap_start").remove("open_gap_reason").apply()
            }
            Graph.state("stopped", detail)
        } else Graph.state(if (reason == "mic") "error" else "paused", detail)
        Graph.prefs.edit().putString("pause_reason", reason).putLong("pause_since", now()).apply()
        updateNotification()
        // Joins on the control executor, so a begin() queued afterwards waits up to 700 ms for the
        // old capture thread.
        if (wasRunning) control.execute { thread?.join(700) }
    }

    /**
     * Only full or transient loss pauses recording. Loss that only asks to duck the volume is
     * ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> interrupt("mic", "麦克风被其他应用占用，结束后自动恢复")
            AudioManager.AUDIOFOCUS_GAIN -> { silenced = false; control.execute { maybeResume() } }
        }
    }

    /**
     * Set while the platform reports this session as silenced. It blocks maybeResume().
     */
    @Volatile private var silenced = false
    private var lastRecover = 0L
    /**
     * Zero means no gap is open. Its value is mirrored in the "open_gap_start" preference.
     */
    private var gapStart = 0L
    private var gapReason = ""
    /**
     * Set by checkLowBattery on the control thread and cleared by the capture thread once the
     * journal is closed.
     */
    @Volatile private var saveRequested = false

    private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            // isClientSilenced and clientAudioSessionId exist only from Q onwards.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val ourSession = mic?.record?.audioSessionId
            // Finds this app's own configuration by its audio session id. It is null when no
            // microphone is open.
            val ourConfig = configs.firstOrNull { ourSession != null && it.clientAudioSessionId == ourSession }
            if (ourConfig?.isClientSilenced == true) {
                silenced = true
                interrupt("mic", "麦克风被其他应用占用，录音已暂停")
            } else if (silenced && ourConfig != null && !ourConfig.isClientSilenced) {
                silenced = false
                control.execute { maybeResume() }
            }
        }
    }

    /**
     * Does nothing unless recording is running, so repeated callbacks do not open further gaps.
     * The one-time notice flag means the explanation is saved only once.
     */
    private fun interrupt(reason: String, detail: String) {
        if (!running) return
        pause(reason, detail)
        if (!Graph.prefs.getBoolean("mic_notice_shown", false)) {
            Graph.prefs.edit().putBoolean("mic_notice_shown", true)
                .putString("call_notice", "通话与麦克风占用时段未被录制，结束后将尝试自动恢复")
                .apply()
        }
    }

    /**
     * Resumes only when recording is wanted, the last pause came from the microphone and the
     * session is no longer silenced.
     */
    private fun maybeResume() {
        if (!running && Graph.prefs.getBoolean("wanted", false) &&
            Graph.prefs.getString("pause_reason", "") == "mic" && !silenced
        ) begin()
    }

    /**
     * Runs every second on the control executor.
     */
    private fun tick() {
        if (closed) return
        val active = SensitivePeriods.active()
        val pauseReason = Graph.prefs.getString("pause_reason", "")
        // Each occurrence that starts within the next 5 minutes gets one reminder, tracked by a
        // preference key made from its id.
        SensitivePeriods.occurrences().filter { it.start > now() && it.start - now() <= 5 * 60_000 }.forEach {
            val key = "reminded_" + it.id
            if (!Graph.prefs.getBoolean(key, false)) {
                Graph.prefs.edit().putBoolean(key, true).apply()
                Channels.alert(
                    this,
                    205,
                    "5 分钟后将自动暂停录音（${it.note}），打开 App 可取消本次停录或延长 30 分钟"
                )
            }
        }
        if (running && active.isNotEmpty()) {
            pause("sensitive", "敏感时段已自动暂停，将于 ${clock(active.maxOf { it.end })} 恢复")
        }
        if (!running && pauseReason == "sensitive" && active.isEmpty() && Graph.prefs.getBoolean("wanted", false)) {
            begin()
            // Alerts only if begin() actually restarted recording.
            if (running) Channels.alert(this, 206, "敏感时段结束，录音已恢复")
        }
        if (!running && pauseReason == "mic" && now() - lastRecover > 5_000) {
            // Retries at most every 5 s. Clearing silenced here lets the retry go ahead, and the
            // recording callback will silence again if the microphone is still taken.
            lastRecover = now(); silenced = false; maybeResume()
        }
        if (running && Graph.available() < 200_000_000) {
            pause("storage", "存储已满，录音已暂停，请清理后手动恢复")
            Channels.alert(this, 207, "剩余空间低于 200MB，已暂停并保留已录数据")
        }
        if (Graph.available() < 500_000_000 && !Graph.prefs.getBoolean("storage_warned", false)) {
            Graph.prefs.edit().putBoolean("storage_warned", true).apply()
            Channels.alert(this, 208, "存储低于 500MB，可清理最早音频或调整保留期")
        }
        if (!running && pauseReason == "user") {
            val elapsed = now() - Graph.prefs.getLong("pause_since", now())
            for (mark in listOf(30L, 120L)) {
                // The key includes pause_since, so each new pause gets its own reminders at 30 and
                // 120 minutes.
                val key = "pause_remind_${Graph.prefs.getLong("pause_since", 0)}_$mark"
                if (elapsed >= mark * 60_000 && !Graph.prefs.getBoolean(key, false)) {
                    Graph.prefs.edit().putBoolean(key, true).apply()
                    Channels.alert(this, 209, "已暂停 ${mark} 分钟，可打开 App 恢复录音或继续暂停")
                }
            }
        }
        // Runs only on ticks whose epoch second is a multiple of 30.
        if ((now() / 1_000) % 30 == 0L) {
            updateNotification()
            PowerPolicy.mode(this)
            checkLowBattery()
        }
        // From 21:00 local time, queues the summary job again only after 30 minutes (1,800,000 ms)
        // have passed.
        if (LocalTime.now().hour >= 21) {
            val enqueuedAt = Graph.prefs.getLong("wrapup_last_enqueue", 0)
            if (now() - enqueuedAt > 1_800_000) {
                Graph.prefs.edit().putLong("wrapup_last_enqueue", now()).apply()
                Jobs.summary(this)
            }
        }
    }

    /**
     * Uses a hysteresis band. With the default threshold of 15, it acts at 15% or below and resets
     * only when charging or above 20%, so small changes in level do not make it fire again.
     */
    private fun checkLowBattery() {
        val threshold = Graph.prefs.getInt("low_battery_pct", 15)
        val (level, charging) = PowerPolicy.battery(this)
        val handled = Graph.prefs.getBoolean("low_battery_handled", false)
        if (!charging && level <= threshold && !handled) {
            Graph.prefs.edit().putBoolean("low_battery_handled", true).apply()
            if (running) saveRequested = true
            Jobs.pauseTranscription(this)
            // Starts with the percent sign so the alert reads level, then percent.
            val detail = if (running) "%），已保存当前录音，转写已暂停，充电后自动继续"
                else "%），转写已暂停，充电后自动继续"
            Channels.alert(this, 211, "电量低（$level$detail")
        } else if (handled && (charging || level > threshold + 5)) {
            Graph.prefs.edit().putBoolean("low_battery_handled", false).apply()
            Jobs.transcribe(this)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Queues a watchdog job when the app's task is removed.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.Builder(WatchdogWorker::class.java).build())
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        alive = false
        // Set first, so tick() and begin() stop acting while the shutdown proceeds.
        closed = true
        running = false
        mic?.stop()
        control.shutdownNow()
        // Gives the capture thread up to 800 ms to finish wrapUp and close the journal.
        runCatching { thread?.join(800) }
        // onCreate may have returned before these were assigned.
        if (::manager.isInitialized) manager.unregisterAudioRecordingCallback(recordingCallback)
        if (::focus.isInitialized) manager.abandonAudioFocusRequest(focus)
        super.onDestroy()
    }
}
