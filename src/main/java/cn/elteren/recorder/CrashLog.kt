/*
 * Crash files are named crash_<millis>.txt, and list parses the timestamp back out of that name.
 * readHeadline looks for the line that buildText starts with the 异常： prefix, so the file name and
 * report layout must change together with their readers. The public functions all resolve the same
 * directory through dir, which creates it when it is missing.
 */
package cn.elteren.recorder

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 轻量级崩溃捕获。
 *
 * - 通过 Thread.setDefaultUncaughtExceptionHandler 监听未捕获异常。
 * - 崩溃时同步写入 filesDir/crashes/crash_<ts>.txt（最多保留 20 条）。
 * - 写完后**仍然把异常转交** 给原先的 handler。
 * - 不上传任何内容；日志只留在本机。
 */
object CrashLog {

    private const val DIR = "crashes"
    private const val KEEP = 20
    /**
     * Acts as the installed flag: install returns early once this holds a handler.
     */
    private var previous: Thread.UncaughtExceptionHandler? = null

    /** 只安装一次。 */
    fun install(c: Context) {
        if (previous != null) return
        previous = Thread.getDefaultUncaughtExceptionHandler()
        // The application context is captured so the long-lived handler holds no Activity.
        val ctx = c.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { write(ctx, thread, ex) }
            // runCatching above swallows write errors, so control always reaches this hand-off.
            val prev = previous
            if (prev != null) prev.uncaughtException(thread, ex)
            else {
                // 如果没有 previous handler，用 Process 级强制退出，避免卡死
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(10)
            }
        }
    }

    fun dir(c: Context): File = File(c.filesDir, DIR).apply { mkdirs() }

    private fun buildText(thread: Thread, ex: Throwable): String {
        val stw = StringWriter()
        val pw = PrintWriter(stw)
        ex.printStackTrace(pw)
        pw.flush()
        // The first non-blank trace line is the exception's toString line; it is used as the
        // headline that readHeadline recovers later.
        val top = stw.toString().lineSequence().firstOrNull { it.isNotBlank() } ?: ex.toString()
        return buildString {
            appendLine("随身录音 Crash 记录")
            appendLine("时间：${formatTime(now())}")
            appendLine("应用版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("线程：${thread.name}")
            appendLine("异常：$top")
            appendLine("堆栈：")
            append(stw.toString())
        }
    }

    private fun write(c: Context, thread: Thread, ex: Throwable) {
        val text = buildText(thread, ex)
        // The millisecond timestamp in the name is what list and prune use for ordering.
        File(dir(c), "crash_${now()}.txt").writeText(text)
        prune(c)
    }

    private fun prune(c: Context) {
        // While timestamps share a digit count, sorting names in descending order puts the newest
        // first, and everything past the first 20 is deleted.
        val files = dir(c).listFiles()?.sortedByDescending { it.name } ?: return
        if (files.size <= KEEP) return
        files.drop(KEEP).forEach { runCatching { it.delete() } }
    }

    /** 按时间倒序列出。 */
    fun list(c: Context): List<CrashEntry> {
        val files = dir(c).listFiles() ?: return emptyList()
        return files.mapNotNull { f ->
            val ts = f.name.removePrefix("crash_").removeSuffix(".txt").toLongOrNull() ?: return@mapNotNull null
            CrashEntry(f.name, ts, readHeadline(f))
        }.sortedByDescending { it.time }
    }

    private fun readHeadline(f: File): String {
        val text = runCatching { f.readText() }.getOrNull() ?: return "（日志损坏）"
        // 优先取"异常："开头的那一行，否则退回第一条非空行
        return text.lineSequence().firstOrNull { it.startsWith("异常：") }?.removePrefix("异常：")?.trim()
            ?: text.lineSequence().firstOrNull { it.isNotBlank() }
            ?: "（无内容）"
    }

    /** 读单条完整内容。 */
    fun read(c: Context, name: String): String {
        val f = File(dir(c), name)
        // 防 ../../ 路径逃逸——只允许 crashes 目录内的同名文件
        if (f.canonicalFile.parentFile != dir(c).canonicalFile) return "（非法文件名）"
        return runCatching { f.readText() }.getOrElse { "（日志已删除或损坏）" }
    }

    fun clear(c: Context) {
        dir(c).listFiles()?.forEach { runCatching { it.delete() } }
    }

    fun summary(c: Context): String {
        val all = list(c)
        // This relies on list being sorted newest first, so first() is the latest entry.
        return if (all.isEmpty()) "暂无记录"
        else "共 ${all.size} 条 · 最新 ${java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.ROOT).format(java.util.Date(all.first().time))}"
    }

    /**
     * SimpleDateFormat uses the default time zone, and a new instance on each call avoids sharing
     * a formatter that is not thread-safe.
     */
    fun formatTime(ts: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(java.util.Date(ts))
}
