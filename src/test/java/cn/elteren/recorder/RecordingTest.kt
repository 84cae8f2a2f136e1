/*
 * Exercises recording end to end: start and stop from the home page, encrypted chunk files that
 * decode to their recorded length, pause and resume gaps with marks, sensitive periods that pause
 * recording, voice-operated pausing with pre-roll, recovery of a chunk cut off by process death,
 * and restarts after boot or by the watchdog. Each test prepares the device and a microphone
 * producing a voice signal and waits for Graph.recovered; services are stopped after each test.
 * Commands reach the service as intents that the test hands over through deliver() or send().
 */
package cn.elteren.recorder

import android.app.NotificationManager
import android.content.Intent
import androidx.work.Data
import androidx.work.WorkerParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.File
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Before fun setUp() { device(); microphone(signal = voice(180.0)); Graph.recovered.await() }

    @After fun tearDown() = stopServices()

    /**
     * At least one chunk must exist and none may still be writing; an empty list does not count as
     * finished.
     */
    private fun finished() = Graph.db.chunks().isNotEmpty() && Graph.db.chunks().none { it.status == "writing" }

    /**
     * Clicks start, takes the service the click started and waits for the recording state; the
     * service is returned for delivering later commands.
     */
    private fun recording(activity: MainActivity) = activity.run {
        click("开始录音")
        startedService().also { await("recording") { Graph.state() == "recording" } }
    }

    @Test fun startRecordsEncryptedOpusChunksAndStopFinishesThem() {
        val activity = home()
        val service = recording(activity)
        // 1.5 s of capture lets the level meter and the notification timer advance.
        Thread.sleep(1500)
        assertTrue(RecordingService.levelsSnapshot().last() > 0.3f)
        // Notification 100 carries the elapsed time, here under ten seconds.
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(100)
        assertTrue(notification.extras.getString("android.text")!!.startsWith("音频只存本机 · 00:00:0"))
        // render() redraws the screen so the new state is shown before it is read.
        activity.render()
        assertTrue(activity.shown().contains("● 正在录音"))
        activity.click("停止")
        // Stopping asks for confirmation; the stop intent is then handed to the service.
        confirmDialog()
        service.deliver()
        await("chunk finished") { finished() }
        assertEquals("stopped", Graph.state())
        val chunk = Graph.db.chunks().single()
        // The file is named after the chunk's start time.
        assertTrue(chunk.path.endsWith("audio/${chunk.start}.opj"))
        // On disk the chunk is ciphertext; through the journal it decodes to the recorded length.
        assertNotEquals(AudioJournal.MAGIC2, DataInputStream(File(chunk.path).inputStream()).use { it.readInt() })
        val pcm = AudioJournal.decode(chunk)
        // Decoded PCM holds 16 samples per millisecond of chunk span; more than 16,000 samples
        // means over one second of audio.
        assertEquals(chunk.end - chunk.start, pcm.size / 16L)
        assertTrue(pcm.size > 16000)
    }

    @Test fun pauseOpensUserGapThatResumeClosesAndMarkIsStored() {
        val activity = home()
        val service = recording(activity)
        // A mark made while recording is stored for today.
        activity.render(); activity.click("🔖 打点"); service.deliver()
        assertEquals(1, Graph.db.markers(today()).size)
        activity.render(); activity.click("暂停"); service.deliver()
        assertEquals("paused", Graph.state())
        // Pausing ends capture, so the open chunk is finished.
        await("capture stopped") { finished() }
        // Waiting 300 ms makes the gap at least that long.
        Thread.sleep(300)
        activity.render(); activity.click("继续录音"); service.deliver()
        await("recording again") { Graph.state() == "recording" }
        // Resuming closes exactly one gap, tagged user because the pause came from the button.
        val gap = Graph.db.gaps(today()).single()
        assertEquals("user", gap.reason)
        assertTrue(gap.end - gap.start >= 300)
        // A mark outside recording is ignored.
        service.send("PAUSE"); service.send("MARK")
        assertEquals(1, Graph.db.markers(today()).size)
    }

    @Test fun sensitivePeriodPausesRecordingAndOverrideResumes() {
        val activity = home()
        val service = recording(activity)
        activity.click("设置"); activity.click("敏感时段")
        // Minutes since midnight; adding 1439 and wrapping gives one minute ago, so the period is
        // already running. At 10:00 (600) the start is 09:59 and the end 10:30; at 23:50 the end
        // wraps to 00:20.
        val minute = LocalTime.now().let { it.hour * 60 + it.minute }
        val inputs = find(activity.window.decorView, android.widget.EditText::class.java)
        inputs[0].setText("%02d:%02d".format((minute + 1439) / 60 % 24, (minute + 1439) % 60))
        inputs[1].setText("%02d:%02d".format((minute + 30) / 60 % 24, (minute + 30) % 60))
        // The fifth input is the period's note.
        inputs[4].setText("午休")
        activity.click("添加")
        assertEquals("午休", SensitivePeriods.all().single().note)
        // The running period pauses recording with pause_reason sensitive.
        await("sensitive pause") { Graph.state() == "paused" && Graph.prefs.getString("pause_reason", "") == "sensitive" }
        // The periods page, redrawn, offers to override the running period.
        activity.render(); activity.click("取消本次"); service.deliver()
        await("overridden") { Graph.state() == "recording" }
        tick()
        // After tick() the running-period line is gone, since this run was overridden.
        assertFalse(activity.shown().any { it.startsWith("进行中：") })
        activity.click("删除")
        assertTrue(SensitivePeriods.all().isEmpty())
    }

    @Test fun voiceOperatedRecordingSkipsSilenceAndResumesWithPreRoll() {
        installModels("vad")
        // Voice-operated recording pauses after 1 second of silence.
        Graph.prefs.edit().putBoolean("vor_enabled", true).putInt("vor_silence_secs", 1).commit()
        val speech = voice(200.0)
        // 1.5 s of speech, 2.5 s of silence, then speech again.
        microphone { n -> if (n in 24_000 until 64_000) 0 else speech(n) }
        val service = recording(home())
        await("vor pause") { Graph.prefs.getBoolean("vor_paused", false) }
        // Resumption records a gap tagged vor and clears vor_paused.
        await("vor resume") { Graph.db.gaps(today()).any { it.reason == "vor" } && !Graph.prefs.getBoolean("vor_paused", true) }
        Thread.sleep(500)
        service.send("STOP")
        // The vor pause ends the first chunk, so STOP leaves two.
        await("chunks finished") { finished() && Graph.db.chunks().size == 2 }
        val (first, second) = Graph.db.chunks()
        val gap = Graph.db.gaps(today()).single { it.reason == "vor" }
        assertTrue(gap.start >= first.start && gap.end > gap.start)
        // The second chunk starts where the gap ends, backdated by its pre-roll of buffered frames.
        assertEquals(gap.end, second.start)
        // The first 8,000 samples of the second chunk, half a second, are all quiet because they
        // are buffered silence from before the speech resumed.
        assertTrue(AudioJournal.decode(second).take(8000).all { kotlin.math.abs(it.toInt()) < 1000 })
    }

    @Test fun unfinishedChunkIsRecoveredOnNextStart() {
        // The journal starts 10 s in the past and gets 300 frames of 320 samples: 96,000 samples,
        // 6 s of audio.
        val journal = AudioJournal(app(), now() - 10_000)
        repeat(300) { journal.write(ShortArray(320) { i -> voice(180.0)(it * 320L + i) }) }
        // The process dies here: the chunk stays "writing" and the file lacks its last segment.
        assertEquals("writing", Graph.db.chunks().single().status)
        // Running onCreate again acts as the next start, which recovers the unfinished chunk and
        // moves it to vad status.
        app().onCreate()
        await("recovered") { Graph.db.chunks().single().status == "vad" }
        val chunk = Graph.db.chunks().single()
        // Every complete encrypted segment before the cut is kept: here about 3 of the 6 seconds.
        val pcm = AudioJournal.decode(chunk)
        // More than 32,000 samples means over 2 s was kept, and the chunk span matches the decoded
        // length.
        assertTrue(pcm.size > 32000)
        assertEquals(chunk.end - chunk.start, pcm.size / 16L)
        val activity = home()
        // Recovery leaves a notice on the home page; dismissing it removes recovery_notice.
        assertTrue(activity.shown().any { it.startsWith("⚠ 上次异常退出，已恢复未完成录音") })
        activity.click("知道了")
        assertFalse(Graph.prefs.contains("recovery_notice"))
    }

    @Test fun bootAndWatchdogRestartWantedRecording() {
        Graph.prefs.edit().putBoolean("wanted", true).commit()
        // A boot with wanted set starts the service with RECOVER.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertEquals("RECOVER", shadowOf(app()).nextStartedService.action)
        // The watchdog finds wanted set and the service not alive, so it starts the service, which
        // then reaches recording.
        WatchdogWorker(app(), WorkerParameters(Data.Builder().build(), 0)).doWork()
        startedService()
        await("recording") { Graph.state() == "recording" }
        stopServices()
        // With boot_resume off, a boot starts no service.
        Graph.prefs.edit().putBoolean("boot_resume", false).commit()
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertEquals(null, shadowOf(app()).nextStartedService)
    }
}
