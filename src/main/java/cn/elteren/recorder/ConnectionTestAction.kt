/*
 * Shows a progress message, runs testConnection on the network executor, then posts the returned
 * text back to the status label on the UI thread.
 */
package cn.elteren.recorder

import android.widget.TextView

internal class ConnectionTestAction(
    private val status: TextView,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        status.text = "正在测试连接…"
        Graph.network.execute {
            val result = activity.testConnection()
            activity.runOnUiThread { status.text = result }
        }
    }
}
