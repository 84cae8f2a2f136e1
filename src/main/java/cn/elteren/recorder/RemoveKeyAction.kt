package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

internal class RemoveKeyAction(
    private val key: String,
    private val activity: MainActivity,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Removing a key that is absent leaves preferences unchanged before rerendering.
        Graph.prefs.edit().remove(key).apply()
        activity.render()
    }
}
