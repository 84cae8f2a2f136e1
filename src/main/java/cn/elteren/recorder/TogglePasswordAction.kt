/*
 * Applies password masking when no transformation is set. Otherwise it clears whatever
 * transformation is set, which reveals the plain text.
 */
package cn.elteren.recorder

import android.text.method.PasswordTransformationMethod
import android.widget.EditText

internal class TogglePasswordAction(private val edit: EditText) : () -> Unit {
    override fun invoke() {
        edit.transformationMethod =
            if (edit.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
    }
}
