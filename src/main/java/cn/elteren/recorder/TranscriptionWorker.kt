/*
 * Runs one background pass of transcription under WorkManager. Pending audio chunks are first cut
 * into voiced segments by VAD, then each pending segment is decoded, transcribed,
 * speaker-classified, lexicon-corrected and saved. Progress, a rolling log, resume figures and
 * crash markers are all kept in Graph.prefs. A shared inference lock, a time budget, and overheat
 * and low-battery checks end a pass early. Crash markers written before each unit of work let the
 * next pass retry or fail whatever was interrupted.
 */
package cn.elteren.recorder

import android.content.Context
import android.os.Process
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit

class TranscriptionWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * The braces block is Kotlin's scope function on the editor, not a save. It adds the last-run
     * stamp and done count only for "idle" or any "paused…" state. The trailing apply() then saves
     * everything asynchronously.
     */
    private fun report(state: String, done: Int, total: Int, current: String = "") {
        Graph.prefs.edit()
            .putString("transcribe_state", state)
            .putInt("transcribe_done", done)
            .putInt("transcribe_total", total)
            .putString("transcribe_current", current)
            .putLong("transcribe_updated", now())
            .apply { if (state == "idle" || state.startsWith("paused")) {
                putLong("transcribe_last_run", now()).putInt("transcribe_last_done", done)
            } }
            .apply()
    }

    /**
     * This is a read-append-write of one string, keeping the newest 30 lines. On an empty log,
     * lines() yields one empty string, so the text starts with a blank line until it scrolls out.
     */
    private fun tlog(msg: String) = Graph.prefs.edit()
        .putString("transcribe_log",
            Graph.prefs.getString("transcribe_log", "")!!.lines()
                .plus("${clock(now())} $msg").takeLast(30).joinToString("\n"))
        .apply()

    /**
     * With the default limit of 15, an unplugged phone at 15% pauses work. A charging phone never
     * pauses, whatever its level.
     */
    private fun lowBatteryPaused(): Boolean {
        val limit = Graph.prefs.getInt("low_battery_pct", 15)
        val (pct, charging) = PowerPolicy.battery(applicationContext)
        return !charging && pct <= limit
    }

    // 记下已做/总量和时间，下一轮据此报告断点续跑
    private fun saveResume(done: Int, total: Int) {
        Graph.prefs.edit()
            .putInt("transcribe_resume_done", done)
            .putInt("transcribe_resume_total", total)
            .putLong("transcribe_resume_time", now())
            .apply()
    }

    /**
     * Dropping all three keys stops the next pass from logging a resume line. It is called only
     * once no pending segments and no "vad" chunks remain.
     */
    private fun clearResume() {
        Graph.prefs.edit()
            .remove("transcribe_resume_done").remove("transcribe_resume_total").remove("transcribe_resume_time").apply()
    }

    override fun doWork(): Result {
        tlog("工人启动")
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        // 等启动恢复走完再读队列，超时也照样往下走
        tlog(if (Graph.recovered.await(60, TimeUnit.SECONDS)) "启动恢复已完成"
             else "等启动恢复超时 60 秒，先继续")

        // 推理锁被占时让 WorkManager 稍后重试
        if (!InferenceLock.lock.tryLock()) { tlog("推理锁被占，本轮重试"); return Result.retry() }
        // Adds 8 × 60,000 = 480,000 to now(). Both loops stop once now() passes it. The lock is
        // taken before the try block, so the retry return above never reaches the unlock in
        // finally.
        val deadline = now() + 8 * 60_000
        val voice = VoiceEngine(applicationContext)
        val rec = RecognitionEngine(applicationContext)
        // 本轮待处理量 = 待切音频块 + 待转写文字段，开跑时算一次，本轮新切出的段随后加上
        var total = Graph.db.chunks("vad").size + Graph.db.segments().count { it.status == "pending" }
        tlog("本轮待处理 $total（待切段 ${Graph.db.chunks("vad").size} 段音频 + 待转写 ${Graph.db.segments().count { it.status == "pending" }} 段）")
        // 上轮留下的断点续跑进度
        val rDone = Graph.prefs.getInt("transcribe_resume_done", 0); val rTotal = Graph.prefs.getInt("transcribe_resume_total", 0)
        // The resume line is logged only if a resume time was stored and pending segments still
        // exist. rDone and rTotal fall back to 0.
        if (Graph.prefs.getLong("transcribe_resume_time", 0L) > 0L && Graph.db.segments().any { it.status == "pending" })
            tlog("断点续跑：上轮做到 $rDone/$rTotal 段，继续")

        // Every exit after this point, early returns included, runs the finally block. That block
        // closes both engines and releases the lock.
        try {
        val activeMode = PowerPolicy.mode(applicationContext)
        tlog("档位 $activeMode")
        // Overheat and low battery return success rather than retry, so WorkManager does not retry
        // this work itself.
        if (activeMode == "过热") { report("paused_heat", 0, total); return Result.success() }
        if (lowBatteryPaused()) { tlog("电量低，转写暂停"); report("paused_power", 0, total); return Result.success() }
        // VAD 模型没就绪之前不动
        if (!Models.validate(applicationContext, "vad")) { tlog("VAD 模型未就绪"); report("waiting_model", 0, total); return Result.success() }

        report("running", 0, total, "正在找人声")

        // 切段阶段崩溃防护：上次切段没走完的音频块再试一次，连续两次就标失败跳过
        val vadSuspect = Graph.prefs.getLong("last_started_chunk", -1)
        // The marker is committed synchronously before a chunk is decoded and removed after it. If
        // it survives to here, the previous pass died mid-chunk. The first time the count reaches
        // 1 and the chunk is retried; the second time it reaches 2 and the chunk is marked failed.
        if (vadSuspect != -1L) {
            Graph.prefs.edit().remove("last_started_chunk").commit()
            val vk = "crash_chunk_vad_$vadSuspect"
            val vn = Graph.prefs.getInt(vk, 0) + 1
            Graph.prefs.edit().putInt(vk, vn).commit()
            if (vn >= 2) {
                Graph.db.chunkStatus(vadSuspect, "failed"); Graph.prefs.edit().remove(vk).commit()
                tlog("同一音频块切段两次中断，已跳过")
            } else tlog("上次切段中断，重试一次该音频块")
        }
        // 第一步：VAD 把人声段落切出来，切完的音频块标记为待转写
        var done = 0
        // This is a snapshot taken once. Chunks that arrive later wait for a later pass.
        val vadBatch = Graph.db.chunks("vad")
        for (pending in vadBatch) {
            // On stop or timeout, Jobs.transcribe is called before returning. This loop returns,
            // so the final report and summary below are skipped.
            if (isStopped || now() > deadline) {
                report("idle", done, total)
                Jobs.transcribe(applicationContext)
                return Result.success()
            }
            val mode = PowerPolicy.mode(applicationContext)
            if (mode == "过热") { report("paused_heat", done, total); return Result.success() }
            if (lowBatteryPaused()) { report("paused_power", done, total); return Result.success() }
            Graph.prefs.edit().putLong("last_started_chunk", pending.id).commit()  // 崩溃标记：下轮据此识别中断的音频块
            try {
                val samples = AudioJournal.decode(pending)
                val regions = VadRegions.find(applicationContext, samples)
                // For example, r.first = 32000 places the segment 2000 ms after the chunk start.
                for (r in regions) Graph.db.addSegment(
                    pending.id, pending.start + r.first / 16, pending.start + r.last / 16,
                    r.first / 16L, r.voiced / 16L)   // 样本数 / 16 换算成毫秒
                Graph.db.chunkStatus(pending.id, "queued")   // 切完 = 待转写
                // New segments enlarge the denominator mid-run. done counts chunks and segments
                // alike.
                total += regions.size
                tlog("切段完成 ${clock(pending.start)}，切出 ${regions.size} 段")
            } catch (e: Throwable) { Graph.db.chunkStatus(pending.id, "failed"); tlog("切段失败 ${clock(pending.start)}") }
            Graph.prefs.edit().remove("last_started_chunk").commit()
            done++
            report("running", done, total, clock(pending.start))
            saveResume(done, total)
            // runCatching absorbs an interrupted sleep.
            runCatching { Thread.sleep(PowerPolicy.restMs(mode)) }
        }

        // 第二步：逐段转写。识别模型加载不了就直接退
        if (!rec.ensure()) { tlog("识别模型加载失败"); report("waiting_model", done, total); return Result.success() }
        tlog("识别模型已就绪")

        // 转写阶段崩溃防护：上次没走完的段置失败；同一音频块第二次出事就把它剩下的待转写段一并置失败
        val crashed = Graph.prefs.getLong("last_started_segment", -1)
        var killed = -1L
        // Segment crashes are counted under a separate key prefix from VAD crashes. The crashed
        // segment always fails. A second crash in the same chunk fails all of that chunk's pending
        // segments.
        if (crashed != -1L) {
            Graph.db.segmentStatus(crashed, "failed"); Graph.prefs.edit().remove("last_started_segment").commit()
            // If the segment row is gone, the chunk is -1 and nothing is counted.
            val crashedChunk = Graph.db.segments().firstOrNull { it.id == crashed }?.chunk ?: -1L
            if (crashedChunk != -1L) {
                val k = "crash_chunk_$crashedChunk"
                val n = Graph.prefs.getInt(k, 0) + 1; Graph.prefs.edit().putInt(k, n).commit()
                if (n >= 2) {
                    killed = crashedChunk
                    Graph.db.failPendingSegmentsOfChunk(crashedChunk)
                    Graph.prefs.edit().remove(k).commit(); tlog("同一音频块两次崩溃，已跳过整块")
                } else tlog("跳过上次导致崩溃的段")
            } else tlog("跳过上次导致崩溃的段")
        }
        // Besides the status check, this explicitly excludes the crashed segment and the killed
        // chunk.
        val seg = Graph.db.segments().filter { it.status == "pending" && it.id != crashed && it.chunk != killed }
        for (s in seg) {
            // Unlike the VAD loop, this loop breaks, so the final report, chunk completion and
            // summary still run.
            if (isStopped || now() > deadline) { Jobs.transcribe(applicationContext); break }
            val mode = PowerPolicy.mode(applicationContext)
            if (mode == "过热") break
            if (lowBatteryPaused()) { report("paused_power", done, total); return Result.success() }
            // A segment whose chunk row is missing stays pending. A deleted chunk's segment
            // becomes "expired".
            val chunk = Graph.db.chunk(s.chunk) ?: continue
            if (chunk.deleted) { Graph.db.segmentStatus(s.id, "expired"); continue }
            if (!rec.ensure()) break
            report("running", done, total, clock(s.start))
            tlog("开始处理 ${clock(s.start)}（${(s.end - s.start) / 1000} 秒）")
            Graph.prefs.edit().putLong("last_started_segment", s.id).commit()  // 崩溃标记：下轮据此跳过这一段
            try {
                // 只解码这一段对应的范围，读盘与解码分开计时
                tlog("读音频 ${clock(chunk.start)}，只读 ${clock(s.start)} 前后，文件 ${File(chunk.path).length() / 1024} KB")
                val pcm = AudioJournal.decodeRange(chunk, s.start, s.end) { ms, ms2, n ->
                    tlog("读取 $ms 毫秒，解码 $ms2 毫秒，共 $n 包")
                }
                tlog("音频已读完")
                // Dividing by 32768 maps 16-bit values into [-1, 1). For example, -32768 becomes
                // -1.0 and 16384 becomes 0.5.
                val floats = FloatArray(pcm.size) { pcm[it] / 32768f }
                // The throw lands in the catch below, marking the segment failed.
                if (floats.isEmpty()) { tlog("音频为空，跳过 ${clock(s.start)}"); throw IllegalStateException("empty_samples") }
                tlog("开始解码 ${clock(s.start)}")
                val text = rec.decode(floats)
                tlog("解码完成 ${clock(s.start)}")
                // continue still runs the finally block but skips done++, the report and
                // saveResume.
                if (text.isBlank()) { Graph.db.segmentStatus(s.id, "failed"); tlog("转写空白 ${clock(s.start)}"); continue }
                // 声纹：同一份 PCM 送去分类说话人
                tlog("开始声纹分类 ${clock(s.start)}")
                val speaker = voice.classify(floats, s.voiced, s.start)
                tlog("声纹分类完成 ${clock(s.start)}")
                // 写库前先按词库纠错
                val (corrected, hits) = LexiconCorrector.correct(text, LexiconStore.all())
                // Correction hits add to a running total kept across passes.
                if (hits > 0) {
                    tlog("词库纠错 $hits 处")
                    Graph.prefs.edit().putInt("lexicon_corrections_total",
                        Graph.prefs.getInt("lexicon_corrections_total", 0) + hits).apply()
                }
                Graph.db.complete(s, corrected, true, speaker, rec.name)
            } catch (e: Throwable) {
                Graph.db.segmentStatus(s.id, "failed"); tlog("转写失败 ${clock(s.start)}")
            } finally {
                Graph.prefs.edit().remove("last_started_segment").commit()
                runCatching { Thread.sleep(PowerPolicy.restMs(mode)) }
            }
            done++; report("running", done, total, clock(s.start))
            saveResume(done, total)
        }

        // Temperature is checked again, so a loop that broke on overheat ends as "paused_heat".
        if (PowerPolicy.mode(applicationContext) == "过热") report("paused_heat", done, total) else report("idle", done, total)
        tlog("本轮结束，完成 $done/$total")
        if (Graph.db.segments().none { it.status == "pending" } &&
            Graph.db.chunks("vad").isEmpty()) clearResume()

        // 已没有待转写段的 queued 音频块标为完成
        for (c in Graph.db.chunks("queued")) {
            // Queued chunks whose segments all finished, failed or expired become "done".
            if (Graph.db.segments().none { it.chunk == c.id && it.status == "pending" }) {
                Graph.db.chunkStatus(c.id, "done")
            }
        }

        // Reached only on a full pass; every early return skips the summary.
        Jobs.summary(applicationContext)
        return Result.success()
        } finally { runCatching { voice.close() }; runCatching { rec.close() }; InferenceLock.lock.unlock() }
    }
}
