package cn.elteren.recorder

/** 重渲当前页。 */
internal class RenderAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Callback form of render() for APIs that take a no-argument function. Holds only the
     * activity, so it fits wherever a () -> Unit is expected.
     */
    override fun invoke() = activity.render()
}
