/*
 * Callable that forwards each invocation to MainActivity.nextWizard.
 */
package cn.elteren.recorder

class NextWizardAction(private val activity: MainActivity) : () -> Unit { override fun invoke() = activity.nextWizard() }
