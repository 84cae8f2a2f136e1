/*
 * Callback that does nothing, for places that need a () -> Unit.
 */
package cn.elteren.recorder

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
