/*
 * Restarts enrollment with true, passing the held mean array through unchanged.
 */
package cn.elteren.recorder

/** 带着已有均值重新开始声纹录入。 */
internal class EnrollmentRestartAction(private val activity: MainActivity, private val mean: FloatArray) : () -> Unit {
    override fun invoke() {
        activity.startEnrollment(true, mean)
    }
}
