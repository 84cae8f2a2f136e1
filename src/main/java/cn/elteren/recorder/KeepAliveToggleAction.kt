/*
 * Synchronously stores the inverse of enabled under keep_<index>, then calls keepalive(). For
 * example, index 2 with enabled true writes keep_2 = false.
 */
package cn.elteren.recorder

internal class KeepAliveToggleAction(
    private val index: Int,
    private val enabled: Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        Graph.prefs.edit().putBoolean("keep_$index", !enabled).commit()
        activity.keepalive()
    }
}
