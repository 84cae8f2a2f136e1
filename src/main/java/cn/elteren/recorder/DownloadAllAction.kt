/*
 * Starts a download for each model id in list order, passing true to every call.
 */
package cn.elteren.recorder

internal class DownloadAllAction(
    private val ids: List<String>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        for (id in ids) Models.download(activity, id, true)
    }
}
