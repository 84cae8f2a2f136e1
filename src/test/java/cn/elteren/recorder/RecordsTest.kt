/*
 * Exercises the records page, its audio player, row actions, exports and the chapters page through
 * MainActivity, clicking views by label and reading every TextView's text. Before each test, day()
 * writes one real journal chunk through AudioJournal and adds segments, a marker and a gap to
 * Graph.db, so every test starts from the same day. Playback is measured by counting the bytes
 * AudioTrack receives. ShadowAudioTrack's listener adds to played, and the DeviceAudioTrack shadow
 * turns 16-bit short writes into byte writes so they reach that listener.
 */
package cn.elteren.recorder

import android.content.Intent
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceAudioTrack::class])
class RecordsTest {
    private lateinit var chunk: Chunk
    /** Bytes of audio the device's AudioTrack has been given. */
    private val played = AtomicInteger()
    /**
     * 09:00 today in epoch milliseconds: the day's start plus 9 × 3,600,000 ms, so every time the
     * tests read on the page counts from 09:00:00.
     */
    private val start = dayStart(today()) + 9 * 3_600_000L

    /** A finished 4-second chunk at 09:00 with two transcribed segments, a failed one, a mark and a gap. */
    @Before fun day() {
        device(); Graph.recovered.await()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // 200 frames of 320 samples are 64,000 samples, 4 seconds at 16 kHz. Indexing the signal
        // by f * 320 + it keeps the tone continuous across frames, and use closes the journal
        // before the chunk is read back.
        AudioJournal(app(), start).use { j -> repeat(200) { f -> j.write(ShortArray(320) { voice(180.0)(f * 320L + it) }) } }
        chunk = Graph.db.chunks().single()
        // The three segments cover 0–1 s, 1–2.5 s and 2.5–4 s of the chunk; the last two arguments
        // are the offset into the chunk and the length, both in milliseconds.
        Graph.db.addSegment(chunk.id, start, start + 1000, 0, 1000)
        Graph.db.addSegment(chunk.id, start + 1000, start + 2500, 1000, 1500)
        Graph.db.addSegment(chunk.id, start + 2500, start + 4000, 2500, 1500)
        val (a, b, c) = Graph.db.segments()
        // The phone number stays whole in the database and on the records page; only the exports
        // mask it.
        Graph.db.complete(a, "早上好，电话 13812345678", true, Verification("我", 0.9f, "verified"), "SenseVoice")
        Graph.db.complete(b, "明天开会", true, Verification("其他人", 0.2f, "verified"), "SenseVoice")
        Graph.db.segmentStatus(c.id, "failed")
        Graph.db.addMarker(start + 1200)
        Graph.db.gap(start + 3_600_000L, start + 3_720_000L, "vor")
    }

    private fun records() = home().apply { click("转写记录") }

    @Test fun recordsPageListsWindowsSegmentsMarkersAndGaps() {
        val page = records().shown()
        assertTrue(page.contains("09:00:00–09:30:00 · 3 段"))
        assertTrue(page.contains("09:00:00–09:00:01 · 我"))
        assertTrue(page.contains("早上好，电话 13812345678"))
        assertTrue(page.contains("09:00:02–09:00:04 · 其他人 · 转写失败"))
        assertTrue(page.contains("🔖 09:00:01"))
        assertTrue(page.contains("静音约 2 分 0 秒"))
        assertTrue(page.contains("重试失败段"))
    }

    @Test fun loadMoreGrowsTheListPastTheLimit() {
        // 160 pending segments from 11:00:00, each 500 ms long and 1 s apart, so the last starts
        // at 11:02:39 and all share the 11:00 window.
        for (i in 0 until 160) Graph.db.addSegment(chunk.id, start + 7_200_000L + i * 1000L, start + 7_200_500L + i * 1000L, 0, 500)
        val activity = records()
        // Only the new segments end in 待转写, since the fixture's are done or failed; the first page
        // stops at 150 of them.
        assertEquals(150, activity.shown().count { it.endsWith("· 待转写") })
        activity.click("加载更多")
        assertEquals(300, activity.limit)
        assertEquals(160, activity.shown().count { it.endsWith("· 待转写") })
        // Newest window first.
        val windows = activity.shown().filter { it.matches(Regex("\\d\\d:\\d\\d:00–.* 段")) }
        assertEquals(listOf("11:00:00–11:30:00 · 160 段", "09:00:00–09:30:00 · 3 段"), windows)
    }

    @Test fun segmentPlaysItsPcmThroughAudioTrackAndThePanelFollows() {
        val activity = records()
        // Within a window rows run newest first, so the failed 09:00:02 row comes before the
        // 09:00:00 one, and click below takes that row's 播放.
        assertTrue(activity.shown().indexOf("09:00:02–09:00:04 · 其他人 · 转写失败") < activity.shown().indexOf("09:00:00–09:00:01 · 我"))
        activity.click("播放")
        // Waits for the whole segment; the sleep after it gives playback time to run past the
        // segment's end if it would.
        await("playback") { played.get() >= 16000 * 3 }
        // The newest segment, listed first, is 1.5 seconds of 16 kHz mono 16-bit audio.
        Thread.sleep(300)
        assertEquals(48000, played.get())
        tick()
        assertTrue(activity.shown().contains("播放 09:00:02 · 1.0 倍速"))
        assertEquals(1000, find(activity.window.decorView, SeekBar::class.java).single().progress)
        activity.finish()
    }

    @Test fun playerRestartsAtTheEndAndCyclesSpeed() {
        val activity = records()
        activity.click("播放")
        await("played once") { played.get() == 48000 }
        activity.click("倍速")
        assertTrue(activity.shown().contains("播放 09:00:02 · 1.5 倍速"))
        // At the end, play rewinds and plays the segment again.
        activity.click("播放")
        // Another 48,000 bytes, so the second play starts over from the segment's first sample;
        // the speed change leaves the byte count unchanged.
        await("played twice") { played.get() == 96000 }
        activity.finish()
    }

    @Test fun rowActionsChangeTheDatabase() {
        val activity = records()
        // Rows are newest first, so the second 改说话人 belongs to b, which is also segments()[1]; its
        // speaker turns from 其他人 to 我.
        find(activity.window.decorView, TextView::class.java, "改说话人")[1].performClick(); idle()
        assertEquals("我", Graph.db.segments()[1].speaker)
        assertTrue(Graph.db.segments()[1].let { it.speaker == "我" })
        find(activity.window.decorView, TextView::class.java, "删除")[0].performClick(); idle()
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0); idle()
        assertEquals(2, Graph.db.segments().size)
        // Item 1 deletes the whole chunk: the chunk row is marked deleted and its audio file
        // removed.
        find(activity.window.decorView, TextView::class.java, "删除")[0].performClick(); idle()
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(1); idle()
        assertTrue(Graph.db.chunk(chunk.id)!!.deleted)
        assertFalse(File(chunk.path).exists())
    }

    @Test fun retranscribedRowShowsPendingThenItsNewText() {
        Graph.db.chunkStatus(chunk.id, "done")
        installModels("vad", "sense", "speaker")
        val activity = records()
        activity.click("重新转写")
        assertTrue(activity.shown().contains("09:00:02–09:00:04 · 其他人 · 待转写"))
        // tick inside the loop lets the page's 1-second refresh run between checks; the loop ends
        // only when the new text is shown and no row is pending.
        await("new text shown") { tick(); Graph.db.segments()[2].status == "done" && activity.shown().none { it.endsWith("待转写") } }
        assertTrue(activity.shown().contains(Graph.db.segments()[2].text))
        assertFalse(activity.shown().contains("重新转写"))
    }

    @Test fun exportsWriteRedactedTextAndShareMarkdown() {
        val activity = records()
        activity.click("导出文本")
        val txt = File(app().filesDir, "exports/${today()}.txt")
        await("text export") { txt.exists() }
        // Exports mask the middle four digits of the 11-digit number.
        assertTrue(txt.readText().contains("09:00:00 早上好，电话 138****5678"))
        activity.click("导出 Markdown 分享")
        await("share chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content://cn.elteren.recorder.fileprovider/exports/${android.net.Uri.encode("随身录音-${today()}.md")}", uri.toString())
        val md = File(app().filesDir, "exports/随身录音-${today()}.md").readText()
        assertTrue(md.contains("### 09:00:00–09:00:01 · 我"))
        assertTrue(md.contains("138****5678"))
        assertFalse(md.contains("13812345678"))
    }

    @Test fun chaptersShowWindowsAndTheBriefsItems() {
        Graph.db.brief(today(), BriefGenerator.gson.toJson(DailyBrief(
            summary = "晨会",
            decisions = listOf(BriefItem("明天开会", "明天开会")),
            todos = listOf(BriefItem("交报告", "老王交报告", "老王", ""), BriefItem("订会议室", "12-20前订会议室", "", "12-20")),
            people = listOf("老王"),
        )), "done")
        // New speech re-queues the brief; its kept JSON is still shown.
        Graph.db.invalidateSummary(today())
        val activity = home()
        assertTrue(activity.shown().contains("今日摘要：晨会（新转写已完成，等待更新摘要）"))
        activity.click("章节速览")
        await("chapters built") { activity.shown().contains("决定（1）") }
        val page = activity.shown()
        assertTrue(page.contains("09:00:00–09:30:00"))
        assertTrue(page.contains("早上好，电话 13812345678 明天开会"))
        assertTrue(page.indexOf("☐ 订会议室 · 截止 12-20") < page.indexOf("☐ 交报告 · 老王"))
        activity.click("老王")
        assertTrue(activity.shown().contains("  · 交报告"))
    }

    @Test fun wholeChunkWithoutSegmentsPlays() {
        Graph.db.segments().forEach { Graph.db.deleteText(it) }
        val activity = records()
        activity.click("▶ 整段 09:00:00–09:00:04")
        // 4 s × 16,000 samples × 2 bytes = 128,000 bytes.
        await("chunk playback") { played.get() >= 4 * 32000 }
        activity.finish()
    }
}
