/*
 * Saves every sensitive period whose id differs from this period's id, then redraws the periods
 * list.
 */
package cn.elteren.recorder

internal class RemovePeriodAction(
    private val activity: MainActivity,
    private val period: SensitivePeriod,
) : () -> Unit {
    override fun invoke() {
        SensitivePeriods.save(SensitivePeriods.all().filter { it.id != period.id })
        activity.periods()
    }
}
