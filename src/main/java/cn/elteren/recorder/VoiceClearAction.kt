/*
 * Clears Graph.voice synchronously, shows a toast, then re-renders the whole activity view.
 */
package cn.elteren.recorder

/** 清除声纹并重渲。 */
internal class VoiceClearAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Graph.voice.clear()
        activity.toast("声纹已清除")
        activity.render()
    }
}
