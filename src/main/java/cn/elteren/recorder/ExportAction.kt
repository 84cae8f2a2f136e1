/*
 * On the io executor, joins today's segments as "clock text" lines and passes them through
 * Redactor. It then writes the result to the exports file and toasts the path from the UI thread.
 */
package cn.elteren.recorder

import java.io.File

/** 导出今天的转写（脱敏后），写 filesDir/exports/。 */
internal class ExportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Graph.io.execute {
            // exports/ 放在应用私有目录下
            val out = File(activity.filesDir, "exports/${today()}.txt")
            // mkdirs creates exports/ on first use; without it writeText fails when the directory
            // is missing.
            out.parentFile!!.mkdirs()
            out.writeText(Redactor.apply(Graph.db.segments(today()).joinToString("\n") { "${clock(it.start)} ${it.text}" }))
            activity.runOnUiThread { activity.toast("已保存到本机私有目录 exports/${today()}.txt") }
        }
    }
}
