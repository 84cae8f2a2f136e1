/*
 * Returns early on an empty list, otherwise sizes the deletable audio and asks for confirmation.
 * Only the confirm callback passes the same list to DeleteAudioAction, which does the deletion.
 */
package cn.elteren.recorder

import java.io.File

/** 清理旧音频前先确认，提示数量和可释放的空间。 */
internal class CleanupConfirmAction(
    private val deletable: List<Chunk>,
    private val activity: MainActivity,
    private val audioDays: Int,
    private val skipped: Int,
) : () -> Unit {
    override fun invoke() {
        if (deletable.isEmpty()) {
            activity.toast("没有可清理的旧音频")
            return
        }
        // Integer division truncates, so a total under 1,000,000 bytes shows as 0 MB.
        val freedMb = deletable.sumOf { File(it.path).length() } / 1_000_000
        activity.confirm(
            "清理 $audioDays 天前音频？",
            "将删除 ${deletable.size} 条音频，释放约 $freedMb MB；只删音频，文字与摘要不受影响。" +
                (if (skipped > 0) "被摘要引用的 $skipped 段已跳过，不删。" else "") +
                "删除后无法恢复。",
            "清理"
        ) { DeleteAudioAction(deletable, activity).invoke() }
    }
}
