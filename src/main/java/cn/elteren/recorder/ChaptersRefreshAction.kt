/*
 * Posts to the UI thread and calls chapters() only while extraPage still equals chapters.
 */
package cn.elteren.recorder

internal class ChaptersRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            if (activity.extraPage == "chapters") activity.chapters()
        }
    }
}
