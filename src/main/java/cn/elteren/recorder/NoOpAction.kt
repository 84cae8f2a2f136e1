package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

/**
 * Stateless do-nothing callback; one shared instance serves every caller.
 */
internal object NoOpAction : Lambda<Unit>(0), () -> Unit {
    override fun invoke() = Unit
}
