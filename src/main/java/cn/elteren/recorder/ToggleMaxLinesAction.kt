/*
 * Switches between three lines and unlimited lines; any maxLines other than 3 becomes 3.
 */
package cn.elteren.recorder

import android.widget.TextView

internal class ToggleMaxLinesAction(private val text: TextView) : () -> Unit {
    override fun invoke() {
        text.maxLines = if (text.maxLines == 3) Int.MAX_VALUE else 3
    }
}
