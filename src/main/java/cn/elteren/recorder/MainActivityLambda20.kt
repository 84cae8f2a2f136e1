package cn.elteren.recorder

/**
 * Runnable that passes its five captured values unchanged to runLambda20.
 */
class MainActivityLambda20(
    private val index: Int,
    private val activity: MainActivity,
    private val enabled: Boolean,
    private val scale: Float,
    private val amount: Double,
) : Runnable {
    override fun run() {
        runLambda20(index, activity, enabled, scale, amount)
    }
}
