package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

internal class RenderAction(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    /**
     * Callback form of render() for APIs that take a no-argument function.
     */
    override fun invoke() = activity.render()
}
