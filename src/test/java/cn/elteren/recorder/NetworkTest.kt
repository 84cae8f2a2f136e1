/*
 * Exercises the app's network paths against a local test server: the update check, resumed APK
 * download, checksum refusal and install intent; model downloads with range resume and the switch
 * to another model; daily-brief generation and its error messages; the key connection test; and
 * sealed text backup. Each test prepares the device, waits for Graph.recovered, then points the
 * update, chat and backup URLs at a fresh server that accepts the backup token and API key the
 * tests later store.
 */
package cn.elteren.recorder

import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Reassigned inside briefFailuresAreMappedToTheirMessages, so tearDown closes whichever server
     * is current.
     */
    private lateinit var server: StandInServer

    @Before fun setUp() {
        // The server is built only after Graph.recovered has completed, so a test body never runs
        // alongside recovery.
        device(); Graph.recovered.await()
        // The server's files live in the app cache; it accepts "backup-secret" as backup token and
        // "sk-good" as key, the values the tests put into Graph.secrets.
        server = StandInServer(File(app().cacheDir, "server").apply { mkdirs() }, "backup-secret", "sk-good", rateLimit = 100)
        // commit() writes synchronously, so the URLs are in place before the test body runs.
        Graph.prefs.edit().putString("update_manifest_url", server.url("/app-release.json"))
            .putString("chat_api_url", server.url("/chat/completions")).putString("backup_url", server.url("/backup")).commit()
    }

    @After fun tearDown() = server.close()

    /**
     * Files written here are served under /files/<name>, as the URLs built in the tests show.
     */
    private fun serve(name: String, bytes: ByteArray) = File(server.folder, name).writeBytes(bytes)

    /** Today's finished transcript, in two segments. */
    private fun transcript() {
        // No audio is read, so a placeholder path is enough; the chunk is marked done at once.
        val chunk = Graph.db.addChunk("/none", now()).also { Graph.db.chunkStatus(it, "done") }
        val lines = listOf("我们决定下周一上线新版本，老板也同意了", "记得周五之前把报告交给老板")
        lines.forEachIndexed { i, text ->
            Graph.db.addSegment(chunk, now() + i * 10_000L, now() + i * 10_000L + 5000, 0, 5000)
            // segments().last() is the segment added just above, so each line completes its own:
            // the first spans now to now+5 s, the second now+10 s to now+15 s.
            Graph.db.complete(Graph.db.segments().last(), text, true, Verification("我", 0.9f, "verified"), "SenseVoice")
        }
    }

    @Test fun updateIsFoundDownloadedWithRangeResumeAndInstalled() {
        // 200,000 bytes with a repeating pattern, so a resume at the wrong offset would fail the
        // content check at the end.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        serve("app-release.apk", apk)
        File(server.folder, "release.json").writeText("""{"versionCode":32,"versionName":"2.4.0","notes":"新版说明","apk":"app-release.apk"}""")
        // A part file holding the first 50,000 bytes makes the download resume from there, which
        // the range request checked below proves.
        File(AppUpdate.dir(app()), "app-release.apk.part").writeBytes(apk.copyOf(50_000))
        // Checked a moment ago, so opening the page doesn't check (and download) on its own.
        Graph.prefs.edit().putLong("update_checked_at", now()).commit()
        val activity = home()
        activity.click("设置"); activity.click("应用更新"); activity.click("检查更新")
        // The check runs in the background; its outcome shows up only in update_state.
        await("found") { Graph.prefs.getString("update_state", "") == "发现新版" }
        // Leaving and reopening the page redraws it with the new state.
        activity.click("返回设置"); activity.click("应用更新")
        assertTrue(activity.shown().any { it.startsWith("当前 v2.3.1 · 发现新版 · 最新 v2.4.0") })
        activity.click("下载 v2.4.0（可用流量）")
        await("downloaded") { Graph.prefs.getString("update_state", "") == "已下载待安装" }
        // The resumed request asks for bytes from offset 50000 onward, and the joined file must
        // equal the whole APK.
        assertTrue(server.requests.contains("GET /files/app-release.apk bytes=50000-"))
        assertTrue(AppUpdate.apkFile(app()).readBytes().contentEquals(apk))
        activity.click("返回设置"); activity.click("应用更新"); activity.click("安装新版")
        // Installing starts a VIEW activity for the package-archive type; the test reads it from
        // the shadow instead of launching it.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun updateWhoseApkFailsItsChecksumIsRefused() {
        serve("app-release.apk", ByteArray(1000) { 1 })
        File(server.folder, "release.json").writeText("""{"versionCode":33,"versionName":"2.5.0","notes":"","apk":"app-release.apk"}""")
        AppUpdate.check(app(), false)
        await("found") { Graph.prefs.getString("update_state", "") == "发现新版" }
        // The APK is swapped after the release is found, so the checksum saved with the release no
        // longer matches the bytes now served.
        serve("app-release.apk", ByteArray(1000) { 2 })
        val rel = AppUpdate.savedRelease(app())!!
        // Built with the saved release's URL, hash and size and attempt value 2, then run
        // synchronously: the failed hash ends in Failure, the state turns to 失败重试 and no APK is
        // left.
        val worker = UpdateDownloadWorker(app(), WorkerParameters(workDataOf("url" to rel.apkUrl, "sha" to rel.sha256, "bytes" to rel.bytes, "cellular" to true), 2))
        assertTrue(worker.doWork() is ListenableWorker.Result.Failure)
        assertEquals("失败重试", Graph.prefs.getString("update_state", ""))
        assertFalse(AppUpdate.apkFile(app()).exists())
    }

    @Test fun modelDownloadResumesWithRangeAndRefusesAFileFailingTheCatalogHash() {
        // The catalog entry gives the expected size and hash; the served file has that size but
        // its own content.
        val vad = Models.list.first { it.id == "vad" }
        serve("silero_vad.onnx", ByteArray(vad.bytes.toInt()) { (it % 7).toByte() })
        Graph.prefs.edit().putString("model_vad_url", server.url("/files/silero_vad.onnx")).commit()
        // 100,000 zero bytes already on disk make the worker resume with a range request from that
        // offset.
        File(Models.dir(app(), "vad"), "download.part").writeBytes(ByteArray(100_000))
        val worker = ModelDownloadWorker(app(), WorkerParameters(workDataOf("id" to "vad", "cellular" to true), 0))
        // The joined file fails the catalog hash; on attempt value 0 the worker answers Retry.
        assertTrue(worker.doWork() is ListenableWorker.Result.Retry)
        assertTrue(server.requests.contains("GET /files/silero_vad.onnx bytes=100000-"))
        assertEquals("失败重试", Graph.prefs.getString("model_vad_state", ""))
        assertFalse(Models.ready(app(), "vad"))
        // The full-size part failed its hash, so it is not kept for resuming.
        assertFalse(File(Models.dir(app(), "vad"), "download.part").exists())
    }

    /**
     * Both model URLs point at files the server does not have, so every download fails.
     */
    @Test fun thirdFailedSenseVoiceDownloadTurnsToWhisper() {
        Graph.prefs.edit().putString("model_sense_url", server.url("/files/missing.tar.bz2"))
            .putString("model_whisper_url", server.url("/files/missing-whisper.tar.bz2")).commit()
        // With attempt value 2 the counter reaches 3, as checked next, and the worker returns
        // Failure.
        val worker = ModelDownloadWorker(app(), WorkerParameters(workDataOf("id" to "sense", "cellular" to true), 2))
        assertTrue(worker.doWork() is ListenableWorker.Result.Failure)
        assertEquals(3, Graph.prefs.getInt("sense_download_failures", 0))
        // ensure() reports not ready; the fallback flag is then set and the whisper file is
        // requested from the server.
        assertFalse(RecognitionEngine(app()).ensure())
        assertTrue(Graph.prefs.getBoolean("fallback", false))
        await("whisper requested") { server.requests.any { it.startsWith("GET /files/missing-whisper.tar.bz2") } }
    }

    @Test fun dailyBriefIsGeneratedValidatedAndExported() {
        // Uses the key the server accepts together with today's two-line transcript.
        Graph.secrets.edit().putString("service_credential", "sk-good").commit()
        transcript()
        // The summary runs in the background, so the test polls until today's brief is done.
        Jobs.summary(app(), today())
        await("brief") { Graph.db.brief(today())?.status == "done" }
        val brief = BriefGenerator.gson.fromJson(Graph.db.brief(today())!!.json, DailyBrief::class.java)
        // The first line becomes the one decision, the second the one to-do, and 老板 the only
        // person, each checked on the parsed JSON.
        assertEquals(listOf("我们决定下周一上线新版本，老板也同意了"), brief.decisions.map { it.quote })
        assertEquals(listOf("记得周五之前把报告交给老板"), brief.todos.map { it.quote })
        assertEquals(listOf("老板"), brief.people)
        val md = MarkdownExport.build(today())
        // The Markdown export must hold the decision heading with its count, an unchecked to-do
        // box and the people section.
        assertTrue(md.contains("## 关键决策（1）") && md.contains("- [ ] 记得周五之前把报告交给老板") && md.contains("## 提到的人\n\n老板"))
        assertTrue(home().shown().any { it.startsWith("今日摘要：我们决定下周一上线新版本") })
    }

    @Test fun briefFailuresAreMappedToTheirMessages() {
        transcript()
        Graph.secrets.edit().putString("service_credential", "sk-wrong").commit()
        val day = workDataOf("day" to today())
        // A key the server rejects gives Success with a stored message, not Retry.
        assertTrue(SummaryWorker(app(), WorkerParameters(day, 0)).doWork() is ListenableWorker.Result.Success)
        assertEquals("key 无效，请去设置检查", Graph.db.brief(today())!!.error)
        server.close()
        // rateLimit 0 makes the new server refuse chat requests as too frequent, per the message
        // asserted below; the chat URL is pointed at it again.
        server = StandInServer(server.folder, "backup-secret", "sk-good", rateLimit = 0)
        Graph.prefs.edit().putString("chat_api_url", server.url("/chat/completions")).commit()
        Graph.secrets.edit().putString("service_credential", "sk-good").commit()
        // Rate limiting on attempt 0 gives Retry with the back-off message; on attempt 2 the
        // worker returns Success instead.
        assertTrue(SummaryWorker(app(), WorkerParameters(day, 0)).doWork() is ListenableWorker.Result.Retry)
        assertEquals("请求过于频繁，正在退避重试", Graph.db.brief(today())!!.error)
        assertTrue(SummaryWorker(app(), WorkerParameters(day, 2)).doWork() is ListenableWorker.Result.Success)
    }

    @Test fun connectionTestReportsSuccessAndABadKey() {
        Graph.secrets.edit().putString("service_credential", "sk-good").commit()
        val activity = home()
        activity.click("设置"); activity.click("摘要服务 key"); activity.click("测试连接")
        // The result line appears on the key page once the background test returns: first success,
        // then a 401 refusal after the stored key changes.
        await("connected") { activity.shown().contains("连接成功") }
        Graph.secrets.edit().putString("service_credential", "sk-bad").commit()
        activity.click("测试连接")
        await("refused") { activity.shown().contains("key 无效（401）") }
    }

    @Test fun backupUploadsASealedPayloadAndAWrongTokenIsRefused() {
        transcript()
        // Backup must be enabled and the token must be the one the server accepts.
        Graph.prefs.edit().putBoolean("backup_enabled", true).commit()
        Graph.secrets.edit().putString("backup_token", "backup-secret").commit()
        val activity = home()
        activity.click("设置"); activity.click("文字备份"); activity.click("立即备份今天")
        await("uploaded") { Graph.prefs.getString("backup_last_status", "") == "成功" }
        // The server keeps each upload as one file; exactly one is expected.
        val body = File(server.folder, "uploads").listFiles()!!.single().readBytes()
        // Graph.crypto.open unseals the body into JSON holding the day and its segments in order,
        // so index 1 is the second transcript line.
        val payload = JsonParser.parseString(String(Graph.crypto.open(body))).asJsonObject
        assertEquals(today(), payload["day"].asString)
        assertEquals("记得周五之前把报告交给老板", payload.getAsJsonArray("segments")[1].asJsonObject["text"].asString)
        activity.click("返回设置"); activity.click("文字备份")
        // The settings page shows the last backup with today's date and the success status.
        assertTrue(activity.shown().any { it.startsWith("上次备份 ") && it.endsWith("（${today()}） · 成功") })
        Graph.secrets.edit().putString("backup_token", "nope").commit()
        // Called directly, a backup with a token the server refuses returns false and records the
        // HTTP status.
        assertFalse(TextBackup.backupDay(today()))
        assertEquals("失败：http 401", Graph.prefs.getString("backup_last_status", ""))
    }
}
