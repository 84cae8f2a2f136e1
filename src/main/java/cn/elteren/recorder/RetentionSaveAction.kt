/*
 * Maps both spinner positions to preset day counts. If either falls outside its presets,
 * customRetention gets both values, with null for each unmatched one.
 */
package cn.elteren.recorder

import android.widget.Spinner

/** 两项保留期都选了预设值就直接保存，否则转到自定义输入。 */
internal class RetentionSaveAction(
    private val audio: Spinner,
    private val textRetention: Spinner,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val audioDays = listOf(3, 7, 14, 30).getOrNull(audio.selectedItemPosition)
        // Position 3 maps to 0, which is a real preset, so it saves directly instead of going to
        // custom input.
        val textDays = listOf(30, 90, 180, 0).getOrNull(textRetention.selectedItemPosition)
        if (audioDays == null || textDays == null) {
            activity.customRetention(audioDays, textDays)
        } else {
            activity.saveRetention(audioDays, textDays)
        }
    }
}
