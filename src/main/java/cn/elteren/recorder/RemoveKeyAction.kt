/*
 * Deletes the given preference key with apply, then calls render().
 */
package cn.elteren.recorder

internal class RemoveKeyAction(
    private val key: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        Graph.prefs.edit().remove(key).apply()
        activity.render()
    }
}
