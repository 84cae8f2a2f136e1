package cn.elteren.recorder

import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import kotlin.jvm.internal.Lambda

internal class TogglePasswordAction(private val edit: EditText) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // A null transformation shows plain text, so each call switches between masked and
        // visible.
        edit.transformationMethod =
            if (edit.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
    }
}
