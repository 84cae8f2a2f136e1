/*
 * Turns the spinner position into a preset day count (3, 7, 14 or 30), saves it under "audio_days"
 * and refreshes the storage view. Any other position goes to custom entry.
 */
package cn.elteren.recorder

import android.widget.Spinner

/** 保存所选的音频保留天数；未选预设值时转到自定义输入。 */
internal class AudioDaysSaveAction(private val audioSpin: Spinner, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val days = listOf(3, 7, 14, 30).getOrNull(audioSpin.selectedItemPosition)
        if (days == null) {
            activity.customAudioDays()
        } else {
            // commit() writes synchronously, so the new value is stored before the toast and the
            // refresh.
            Graph.prefs.edit().putInt("audio_days", days).commit()
            activity.toast("音频保留期已改为 $days 天")
            activity.storage()
        }
    }
}
