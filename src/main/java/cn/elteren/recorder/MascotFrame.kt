package cn.elteren.recorder

/**
 * One posted frame of the home mascot's animation: passes its five captured values unchanged to
 * animateMascot.
 */
class MascotFrame(
    private val index: Int,
    private val activity: MainActivity,
    private val recording: Boolean,
    private val scale: Float,
    private val offset: Double,
) : Runnable {
    override fun run() {
        animateMascot(index, activity, recording, scale, offset)
    }
}
