/*
 * Drives the setup wizard and each settings page of MainActivity, plus storage management, the
 * retention worker and the crash log, under Robolectric. Pages are reached by clicking their
 * labels from home(), and fields are filled by position. Results are checked in Graph.prefs,
 * Graph.secrets, the stores the pages write to, toasts, dialogs or the page's shown text. Each
 * test begins from device() and a completed Graph.recovered, so the database is ready before any
 * page opens.
 */
package cn.elteren.recorder

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() { device(); Graph.recovered.await() }

    private fun settings(page: String) = home().apply { click("设置"); click(page) }
    /**
     * EditTexts in the order the view tree holds them; tests destructure them by position, so
     * reordering a page's fields breaks them.
     */
    private fun MainActivity.inputs() = find(window.decorView, EditText::class.java)

    @Test fun wizardWalksPermissionsKeyAndModelsThenHome() {
        // Built directly rather than through home(), so wizard_done is unset and the wizard opens.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("wizard", activity.extraPage)
        activity.click("下一步")
        activity.inputs().single().setText("sk-test")
        activity.click("保存 key 并继续")
        assertEquals("sk-test", Graph.secrets.getString("service_credential", ""))
        assertTrue(Graph.prefs.contains("key_since"))
        assertTrue(activity.shown().contains("下载全部模型"))
        activity.click("完成")
        assertNull(activity.extraPage)
        assertTrue(Graph.prefs.getBoolean("wizard_done", false))
        // A second launch after 完成 no longer opens the wizard.
        assertEquals(null, Robolectric.buildActivity(MainActivity::class.java).setup().get().extraPage)
    }

    @Test fun recordingSettingsWriteTheirPreferences() {
        val activity = settings("录音")
        // Each checkbox is clicked once, which turns boot_resume off and vor_enabled and
        // backfill_approved on.
        find(activity.window.decorView, CheckBox::class.java).forEach { it.performClick() }
        // Fields in page order: silence seconds, VAD threshold, low-battery percent.
        val (silence, vad, battery) = activity.inputs()
        silence.setText("8"); vad.setText("0.6"); battery.setText("20")
        activity.click("保存")
        val p = Graph.prefs
        assertFalse(p.getBoolean("boot_resume", true))
        assertTrue(p.getBoolean("vor_enabled", false) && p.getBoolean("backfill_approved", false))
        assertEquals(8, p.getInt("vor_silence_secs", 0)); assertEquals(0.6f, VadRegions.vadThreshold()); assertEquals(20, p.getInt("low_battery_pct", 0))
        // A threshold of 1.5 is refused with a toast.
        vad.setText("1.5"); activity.click("保存")
        assertEquals("请检查输入", ShadowToast.getTextOfLatestToast())
    }

    @Test fun lexiconAddsAndDeletesWordsAndRewritesHotwords() {
        val activity = settings("词库")
        val (word, aliases) = activity.inputs()
        // Aliases typed with a full-width comma are stored joined by an ASCII comma; only the word
        // itself goes into the hotwords file.
        word.setText("小王"); aliases.setText("小黄，晓王")
        activity.click("添加")
        assertEquals("小黄,晓王", LexiconStore.all().single().aliases)
        assertEquals("小王\n", File(LexiconStore.hotwordsPath()).readText())
        assertTrue(activity.shown().contains("小王 ← 小黄,晓王"))
        activity.inputs()[0].setText("小王"); activity.click("添加")
        assertEquals("「小王」已在词库里", ShadowToast.getTextOfLatestToast())
        activity.click("删除")
        assertEquals(0, LexiconStore.count())
        // With the lexicon empty, hotwordsPath() gives an empty string.
        assertEquals("", LexiconStore.hotwordsPath())
    }

    @Test fun voiceEnrollmentSavesAConsistentVoiceprintAndClears() {
        installModels("speaker")
        // Non-real-time input lets enrollment read audio as fast as it asks, so the test need not
        // wait out the recording's length.
        microphone(realtime = false, signal = voice(160.0))
        val activity = settings("我的声纹")
        activity.click("开始录入")
        await("enrolled") { activity.shown().any { it.startsWith("声纹已录入") } }
        val (since, vector) = Graph.voice.read()!!
        assertEquals(Graph.prefs.getLong("enrollment_since", 0), since)
        // The saved voiceprint has unit length: its squared components sum to 1 within 1e-4.
        assertEquals(1f, vector.sumOf { (it * it).toDouble() }.toFloat(), 1e-4f)
        activity.click("清除声纹")
        assertNull(Graph.voice.read())
        assertEquals("voice", activity.extraPage)
        assertTrue(activity.shown().contains("未录入"))
        assertFalse(activity.shown().any { it.startsWith("声纹已录入") })
    }

    @Test fun inconsistentEnrollmentOffersRestartWithTheMean() {
        installModels("speaker")
        val low = voice(140.0); val high = voice(900.0)
        // The first 64,000 samples (4 s at 16 kHz) are a 140 Hz voice and the rest 900 Hz, so the
        // takes do not agree.
        microphone(realtime = false) { n -> if (n < 64_000) low(n) else high(n) }
        val activity = settings("我的声纹")
        activity.click("开始录入")
        await("inconsistent") { activity.shown().any { it.startsWith("三段录音不一致") } }
        assertNull(Graph.voice.read())
        // A new source restarts the sample counter at 0 with the low voice only.
        microphone(realtime = false, signal = low)
        activity.click("重新录入")
        await("restart enrolled") { activity.shown().any { it.startsWith("声纹已录入") } }
        assertNotNull(Graph.voice.read())
    }

    @Test fun calibrationSuggestsThresholdsThatCanBeApplied() {
        val chunk = Graph.db.addChunk("/none", 0)
        for (i in 0 until 12) {
            // Twelve 6-second segments 10 s apart, alternately scored 0.85 as 我 and 0.35 as 其他人;
            // the suggested 0.6 lies midway between the two scores.
            Graph.db.addSegment(chunk, now() + i * 10_000L, now() + i * 10_000L + 6000, 0, 6000)
            val me = i % 2 == 0
            Graph.db.complete(Graph.db.segments().last(), "话", true, Verification(if (me) "我" else "其他人", if (me) 0.85f else 0.35f, "verified"), "SenseVoice")
        }
        val activity = settings("我的声纹")
        activity.click("统计并给出建议")
        await("calibrated") { activity.shown().any { it.startsWith("长段建议 0.6") } }
        assertTrue(activity.shown().any { it.contains("中段样本不足（0 段）") })
        activity.click("返回设置"); activity.click("我的声纹")
        activity.click("采用长段建议 0.6")
        assertEquals(0.6f, VoiceThresholds.longThr())
    }

    @Test fun summaryKeyIsSavedShownAndCleared() {
        val activity = settings("摘要服务 key")
        // Padding spaces are trimmed before the key is saved.
        activity.inputs().single().setText(" sk-live ")
        activity.click("显示/隐藏")
        // Showing the key leaves the field with no transformation method, so its text is displayed
        // as typed.
        assertNull(activity.inputs().single().transformationMethod)
        activity.click("保存")
        assertEquals("sk-live", Graph.secrets.getString("service_credential", ""))
        assertTrue(activity.shown().contains("状态：已填写"))
        activity.click("清除")
        assertFalse(Graph.secrets.contains("service_credential"))
        assertTrue(activity.shown().contains("状态：未填写"))
    }

    @Test fun retentionPresetsAndCustomValuesAreSaved() {
        val activity = settings("保留期")
        val (audio, text) = find(activity.window.decorView, Spinner::class.java)
        // Spinner positions, not values: audio position 1 saves 7 days and text position 3 saves
        // 0.
        audio.setSelection(1); text.setSelection(3)
        activity.click("保存")
        assertEquals(7, Graph.prefs.getInt("audio_days", 0)); assertEquals(0, Graph.prefs.getInt("text_days", -1))
        val (audio2, text2) = find(activity.window.decorView, Spinner::class.java)
        // Audio position 4 makes 保存 open a dialog for custom days, its text field prefilled with
        // 90 from text position 1.
        audio2.setSelection(4); text2.setSelection(1)
        activity.click("保存")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (a, t) = find(dialog.window!!.decorView, EditText::class.java)
        assertEquals("90", t.text.toString())
        a.setText("45")
        confirmDialog()
        assertEquals(45, Graph.prefs.getInt("audio_days", 0)); assertEquals(90, Graph.prefs.getInt("text_days", 0))
    }

    @Test fun backupCardWritesEnableUrlAndToken() {
        val activity = settings("文字备份")
        find(activity.window.decorView, CheckBox::class.java).single().performClick()
        val (url, token) = activity.inputs()
        url.setText("http://127.0.0.1:9/backup"); activity.click("保存地址")
        token.setText("tok"); activity.click("保存密钥")
        assertTrue(TextBackup.enabled())
        assertEquals("http://127.0.0.1:9/backup", TextBackup.url())
        assertEquals("tok", TextBackup.token())
        assertTrue(activity.shown().contains("尚未备份过"))
    }

    @Test fun storageCleanupDeletesOnlyOldUnreferencedAudio() {
        val old = now() - 40 * 86_400_000L
        // Four chunks starting 41 days ago, 40 days ago, a minute after that, and a minute ago; 60
        // frames of 320 samples make each 1.2 s.
        val files = listOf(old - 86_400_000L, old, old + 60_000, now() - 60_000).map { start ->
            AudioJournal(app(), start).use { j -> repeat(60) { j.write(ShortArray(320) { voice(180.0)(it.toLong()) }) } }
            Graph.db.chunks().last().also { Graph.db.chunkStatus(it.id, "done") }
        }
        // Marks the range holding the third chunk's start as referenced by a summary.
        Graph.db.referenced(old + 60_000, old + 61_000)
        val activity = home()
        activity.click("存储管理")
        // The chunks at old and old + 60,000 are counted on one day row.
        assertTrue(activity.shown().any { it.startsWith("${dateOf(old)} · 2 段 · ") })
        // The oldest day, listed last, is kept a week longer.
        find(activity.window.decorView, android.widget.TextView::class.java, "延长 7 天")[2].performClick(); idle()
        assertEquals("已延长这天原音保留期", ShadowToast.getTextOfLatestToast())
        activity.click("清理 30 天前音频")
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).let { org.robolectric.Shadows.shadowOf(it).message.contains("被摘要引用的 1 段已跳过") })
        confirmDialog()
        // Only files[1] goes: files[0] had its day extended, files[2] is referenced and files[3]
        // is recent.
        await("deleted") { Graph.db.chunks().size == 3 }
        assertFalse(File(files[1].path).exists())
        assertEquals(listOf(files[0].id, files[2].id, files[3].id), Graph.db.chunks().map { it.id })
        await("storage redrawn") { activity.shown().any { it.startsWith("${dateOf(now())} 删除 1 片") } }
    }

    @Test fun retentionWorkerAppliesAudioAndTextDays() {
        Graph.prefs.edit().putInt("audio_days", 3).putInt("text_days", 30).commit()
        val old = now() - 5 * 86_400_000L
        // Two chunks five days old, past the 3-day audio limit; only the second starts inside the
        // referenced range.
        val (plain, quoted) = listOf(old, old + 60_000).map { start ->
            AudioJournal(app(), start).use { j -> repeat(10) { j.write(ShortArray(320)) } }
            Graph.db.chunks().last().also { Graph.db.chunkStatus(it.id, "done") }
        }
        Graph.db.referenced(old + 60_000, old + 61_000)
        // One segment 40 days old, past the 30-day text limit, and one a day old that stays.
        Graph.db.addSegment(plain.id, now() - 40 * 86_400_000L, now() - 40 * 86_400_000L + 1000, 0, 1000)
        Graph.db.addSegment(plain.id, now() - 86_400_000L, now() - 86_400_000L + 1000, 0, 1000)
        // doWork runs synchronously on the test thread.
        RetentionWorker(app(), androidx.work.WorkerParameters(androidx.work.Data.Builder().build(), 0)).doWork()
        // The unreferenced chunk goes at once; the quoted one is warned about and kept a day.
        assertEquals(listOf(quoted.id), Graph.db.chunks().map { it.id })
        assertFalse(File(plain.path).exists())
        assertEquals(1, Graph.db.segments().size)
        assertEquals("明天将删除 1 段被摘要引用过的音频，可在存储管理延长保留", Graph.prefs.getString("expiry_notice", ""))
    }

    @Test fun crashWrittenByTheHandlerIsListedReadAndCleared() {
        // The platform's own handler, which a device would run after the log is written.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // previous is a private static field, so it is reached by reflection and cleared with a
        // null receiver before install.
        CrashLog::class.java.getDeclaredField("previous").apply { isAccessible = true }.set(null, null)
        CrashLog.install(app())
        // join returns only after the thread has died, by which point the uncaught-exception
        // handler has run.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val activity = settings("崩溃日志")
        val entry = CrashLog.list(app()).single()
        assertEquals("java.lang.IllegalStateException: boom", entry.headline)
        assertTrue(activity.shown().contains(CrashLog.summary(app())))
        // Each crash is listed as its time text and headline joined by a space.
        activity.click("${entry.timeText} ${entry.headline}")
        assertTrue(activity.shown().any { it.contains("异常：java.lang.IllegalStateException: boom") })
        activity.click("清空")
        assertTrue(activity.shown().contains("暂无记录"))
    }

    @Test fun releaseNotesExpandAndCollapse() {
        val activity = settings("版本说明")
        val note = ReleaseNotes.all.first()
        // ▶ marks a collapsed note and ▼ an expanded one.
        activity.click("▶ v${note.version} · ${note.date}")
        assertTrue(activity.shown().contains(note.text))
        activity.click("▼ v${note.version} · ${note.date}")
        assertFalse(activity.shown().contains(note.text))
    }

    @Test fun keepAliveChecklistTogglesItsFlags() {
        val activity = settings("保活清单")
        // ⬜ and ✅ label the item's off and on states; each click flips keep_1.
        activity.click("⬜ 电池优化设为不限制")
        assertTrue(Graph.prefs.getBoolean("keep_1", false))
        activity.click("✅ 电池优化设为不限制")
        assertFalse(Graph.prefs.getBoolean("keep_1", true))
    }

    @Test fun modelsPageShowsStatesAndPauses() {
        installModels("vad")
        val activity = settings("模型")
        assertTrue(activity.shown().any { it.startsWith("Silero VAD：已下载") })
        // The test expects the first 暂停 to pause SenseVoice, leaving it 未下载 with a saved state.
        find(activity.window.decorView, android.widget.TextView::class.java, "暂停")[0].performClick(); idle()
        assertTrue(Graph.prefs.getBoolean("model_sense_paused", false))
        assertTrue(activity.shown().any { it.startsWith("SenseVoice-Small int8：未下载") })
        assertNotNull(Graph.prefs.getString("model_sense_state", null))
    }
}
