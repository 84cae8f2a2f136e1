/*
 * Runs the transcription pipeline on synthetic audio: a finished journal chunk is cut into voiced
 * segments, recognized, labelled by speaker and corrected from the lexicon. Crash recovery is
 * driven through prefs keys that record which chunk or segment a run had started and how often it
 * crashed. Power pauses come from a sticky battery broadcast. setUp installs model files whose
 * token list holds only 小黄 and 晓王, then waits until the launch pass has released the inference
 * lock, so each test's worker runs alone.
 */
package cn.elteren.recorder

import android.content.Intent
import android.os.BatteryManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriptionTest {
    private val owner = voice(150.0)
    private val other = voice(700.0)

    @Before fun setUp() {
        device(); Graph.recovered.await()
        installModels("vad", "sense", "speaker", tokens = "小黄\n晓王")
        // The pass the app starts on launch holds the inference lock until it ends.
        await("launch pass") { Graph.prefs.contains("transcribe_state") && !InferenceLock.lock.isLocked }
    }

    /** A finished chunk: 4 s of the owner, 2 s of silence, 4 s of someone else. */
    private fun chunk(): Chunk {
        val start = now()
        AudioJournal(app(), start).use { j ->
            repeat(500) { f -> j.write(ShortArray(320) { i -> val n = f * 320L + i; if (n < 64_000) owner(n) else if (n < 96_000) 0 else other(n) }) }
        }
        return Graph.db.chunks().last()
    }

    /**
     * The voiceprint comes from the owner's first 4 s, scaled from 16-bit to the −1..1 range by
     * 32768.
     */
    private fun enroll() = Graph.voice.save(VoiceEngine(app()).use { it.vector(FloatArray(64_000) { n -> owner(n.toLong()) / 32768f }) })

    private fun worker() = TranscriptionWorker(app(), WorkerParameters(Data.Builder().build(), 0))

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 250 is 25.0 °C; EXTRA_PLUGGED 0 means
     * running on battery.
     */
    private fun battery(level: Int, temperature: Int = 250) = app().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, 0))

    @Test fun chunkIsCutTranscribedLabelledAndCorrected() {
        LexiconStore.add("小王", "小黄，晓王")
        enroll()
        val c = chunk()
        Jobs.transcribe(app())
        await("transcribed") { Graph.db.chunk(c.id)!!.status == "done" }
        val (mine, theirs) = Graph.db.segments()
        assertEquals(listOf("done", "done"), listOf(mine.status, theirs.status))
        assertEquals("我", mine.speaker)
        assertEquals("其他人", theirs.speaker)
        // Recognition can only output the two tokens, and correction maps both aliases to 小王.
        assertTrue(mine.text.isNotEmpty() && mine.text.all { it in "小王" })
        assertFalse(theirs.text.contains("小黄") || theirs.text.contains("晓王"))
        assertEquals("idle", Graph.prefs.getString("transcribe_state", ""))
        // One chunk cut and two segments transcribed.
        assertEquals(3, Graph.prefs.getInt("transcribe_done", 0))
        assertTrue(Graph.prefs.getString("transcribe_log", "")!!.contains("词库纠错"))
    }

    @Test fun chunkInterruptedTwiceWhileCuttingIsSkipped() {
        val c = chunk()
        Graph.prefs.edit().putLong("last_started_chunk", c.id).commit()
        assertTrue(worker().doWork() is ListenableWorker.Result.Success)
        assertEquals("done", Graph.db.chunk(c.id)!!.status)
        val d = chunk()
        // With last_started_chunk set, the run treats that chunk as interrupted while cutting; c
        // had no prior crash count and is cut, while d already has one and is failed without
        // segments.
        Graph.prefs.edit().putLong("last_started_chunk", d.id).putInt("crash_chunk_vad_${d.id}", 1).commit()
        worker().doWork()
        assertEquals("failed", Graph.db.chunk(d.id)!!.status)
        assertTrue(Graph.db.segments().none { it.chunk == d.id })
    }

    @Test fun segmentThatCrashedLastRunIsFailedAndTheRestTranscribed() {
        val c = chunk()
        val samples = AudioJournal.decode(c)
        // VAD regions are in samples; dividing by 16 gives milliseconds at 16 kHz.
        VadRegions.find(app(), samples).forEach { Graph.db.addSegment(c.id, c.start + it.first / 16, c.start + it.last / 16, it.first / 16L, it.voiced / 16L) }
        Graph.db.chunkStatus(c.id, "queued")
        val (first, second) = Graph.db.segments()
        // Marks the first segment as the one in progress when the last run ended.
        Graph.prefs.edit().putLong("last_started_segment", first.id).commit()
        worker().doWork()
        assertEquals(listOf("failed", "done"), Graph.db.segments().map { it.status })
        assertEquals(second.id, Graph.db.segments()[1].id)
        assertEquals(1, Graph.prefs.getInt("crash_chunk_${c.id}", 0))
    }

    @Test fun lowBatteryAndHeatPauseTranscription() {
        val c = chunk()
        battery(10)
        worker().doWork()
        assertEquals("paused_power", Graph.prefs.getString("transcribe_state", ""))
        // 偏热 holds until the battery is under 38 degrees.
        battery(80, temperature = 410); PowerPolicy.mode(app())
        battery(80, temperature = 390)
        assertEquals("偏热", PowerPolicy.mode(app()))
        battery(80, temperature = 450)
        worker().doWork()
        assertEquals("paused_heat", Graph.prefs.getString("transcribe_state", ""))
        assertEquals("vad", Graph.db.chunk(c.id)!!.status)
    }

    @Test fun whisperTakesOverAfterThreeFailedDownloadsOrFiveBlankResults() {
        RecognitionEngine(app()).use { engine ->
            repeat(4) { assertEquals("", engine.decode(FloatArray(16_000))) }
            assertFalse(Graph.prefs.getBoolean("fallback", false))
            engine.decode(FloatArray(16_000))
            assertTrue(Graph.prefs.getBoolean("fallback", false))
        }
        Graph.prefs.edit().putBoolean("fallback", false).putInt("sense_download_failures", 3).commit()
        // Deleting the verified marker makes SenseVoice count as not installed, and with three
        // failed downloads ensure() gives up on it.
        java.io.File(Models.dir(app(), "sense"), "verified").delete()
        assertFalse(RecognitionEngine(app()).ensure())
        assertTrue(Graph.prefs.getBoolean("fallback", false))
        assertEquals("Whisper small · 等待按需下载", Graph.prefs.getString("engine", ""))
    }
}
