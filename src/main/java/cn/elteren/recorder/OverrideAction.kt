/*
 * Marks this occurrence as overridden by writing override_<id> = true with apply, then calls
 * render().
 */
package cn.elteren.recorder

internal class OverrideAction(
    private val occurrence: PeriodOccurrence,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        Graph.prefs.edit().putBoolean("override_${occurrence.id}", true).apply()
        activity.render()
    }
}
