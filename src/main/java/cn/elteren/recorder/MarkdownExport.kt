package cn.elteren.recorder

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object MarkdownExport {
  fun fileName(day: String) = "随身录音-$day.md"

  // Distinct speaker labels of the segments named by the range's segment ids,
  // or 未区分 when none of them are found.
  fun speakersOf(range: SourceRange): String {
    val ids = range.segment_ids.toHashSet()
    val speakers = Graph.db.segments().filter { it.id in ids }.map { it.speaker }.distinct()
    return if (speakers.isEmpty()) "未区分" else speakers.joinToString("、")
  }

  fun build(day: String): String {
    // Only finished, non-blank segments reach the transcript section and its count.
    val segments = Graph.db.segments(day).filter { it.status == "done" && it.text.isNotBlank() }
    val brief = Graph.db.brief(day)
    // The brief is parsed only when its status is done, and a parse failure becomes null, so each
    // section below falls back to its placeholder line instead of failing the export.
    val parsed = brief?.takeIf { it.status == "done" }?.let { runCatching { BriefGenerator.gson.fromJson(it.json, DailyBrief::class.java) }.getOrNull() }
    val md = buildString {
      appendLine("# 随身录音 · $day")
      appendLine()
      appendLine("> 导出于 ${CrashLog.formatTime(now())} · 仅本机转写文字，未上传")
      appendLine()
      appendLine("## 当日概览")
      appendLine()
      appendLine(parsed?.summary?.takeIf { it.isNotBlank() } ?: "当日暂无摘要")
      appendLine()

      val decisions = parsed?.decisions.orEmpty()
      appendLine("## 关键决策（${decisions.size}）")
      appendLine()
      if (decisions.isEmpty()) {
        appendLine("今日没有识别到关键决策")
        appendLine()
      } else {
        // Numbering is 1-based, so the first decision prints as "1.".
        decisions.forEachIndexed { index, decision ->
          appendLine("${index + 1}. ${decision.text}")
          appendLine("   - 原文：「${decision.quote}」")
          appendLine("   - 提出人：${speakersOf(decision.source_range)}")
          if (decision.owner.isNotBlank()) appendLine("   - 责任人：${decision.owner}")
          if (decision.deadline.isNotBlank()) appendLine("   - 截止：${decision.deadline}")
        }
        appendLine()
      }

      val todos = parsed?.todos.orEmpty()
      appendLine("## 待办清单（${todos.size}）")
      appendLine()
      if (todos.isEmpty()) {
        appendLine("今日没有识别到待办")
        appendLine()
      } else {
        todos.forEach { todo ->
          appendLine("- [ ] ${todo.text}")
          // Owner and deadline are appended only when non-blank, e.g. speakers A、B with an owner
          // but no deadline gives two parts joined by " · ".
          val details = buildString {
            append("说话人：")
            append(speakersOf(todo.source_range))
            if (todo.owner.isNotBlank()) append(" · 责任人：").append(todo.owner)
            if (todo.deadline.isNotBlank()) append(" · 截止：").append(todo.deadline)
          }
          appendLine("  - $details")
          appendLine("  - 原文：「${todo.quote}」")
        }
        appendLine()
      }

      appendLine("## 提到的人")
      appendLine()
      val people = parsed?.people.orEmpty()
      if (people.isEmpty()) appendLine("今日未提到具体人名") else appendLine(people.joinToString("、"))
      appendLine()

      appendLine("## 转写文字（${segments.size} 段）")
      appendLine()
      if (segments.isEmpty()) {
        appendLine("当日无转写文字")
      } else {
        segments.forEach { segment ->
          appendLine("### ${clock(segment.start)}–${clock(segment.end)} · ${segment.speaker}")
          appendLine()
          appendLine(segment.text)
          appendLine()
        }
      }
    }
    // Redaction runs once over the fully assembled text, so transcript lines and brief fields are
    // treated alike.
    return Redactor.apply(md)
  }

  // Write the export under filesDir/exports, then hand it to the system
  // share sheet via FileProvider.
  fun exportAndShare(activity: Activity, day: String) = Graph.io.execute {
    val markdown = build(day)
    // mkdirs is harmless when the folder exists; since the name depends only on day, re-exporting
    // the same day overwrites the earlier file.
    val dir = File(activity.filesDir, "exports").apply { mkdirs() }
    val target = File(dir, fileName(day))
    target.writeText(markdown)
    // getUriForFile throws IllegalArgumentException if the file lies outside the paths configured
    // for this authority.
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target)
    val send = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_STREAM, uri)
      putExtra(Intent.EXTRA_SUBJECT, "随身录音 · $day")
      // Without this grant, the receiving app could not open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.runOnUiThread { activity.startActivity(Intent.createChooser(send, "分享当日记录")) }
  }
}
