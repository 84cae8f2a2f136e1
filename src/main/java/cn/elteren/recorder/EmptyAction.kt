/*
 * A stateless no-op callback: invoking it does nothing and returns at once.
 */
package cn.elteren.recorder

/** 空操作。 */
private object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
