/*
 * Relabels a step button as the watched field changes: the default label while empty, and a
 * save-and-continue label once text appears.
 */
package cn.elteren.recorder

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class StepButtonWatcher(private val stepBtn: Button) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // This runs on every edit, so input of spaces alone still shows the default label.
        stepBtn.text = if (s.isNullOrBlank()) "下一步" else "保存 key 并继续"
    }

    override fun afterTextChanged(e: Editable?) = Unit
}
