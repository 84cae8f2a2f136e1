/*
 * Runs VoiceCalibration on the Graph.io executor, then posts back to the UI thread to fill the
 * result view. The report has one suggestion block each for long and mid segments and a line of
 * miss and false counts under the current threshold.
 */
package cn.elteren.recorder

import android.widget.TextView

/**
 * 在后台统计声纹分数分布，按长段/中段给出阈值建议，
 * 并列出当前门限下的漏判与误判段数。
 */
internal class CalibrationAction(private val calibResult: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The placeholder is set at once, so the view shows progress while the background run is
        // pending.
        calibResult.text = "正在统计分数分布…"
        Graph.io.execute {
            val r = VoiceCalibration.run()
            activity.runOnUiThread {
                // With fewer than 10 scored samples overall, a prompt replaces the whole report
                // and neither tier block is built.
                if (r.samples < 10) {
                    calibResult.text = "样本不足（共 ${r.samples} 段带分数），多录几天再校准"
                    return@runOnUiThread
                }
                // 逐档构造建议块；样本不足的档明确说"样本不足，不给建议"
                fun suggestBlock(name: String, samples: Int,
                                 suggest: Float?, selfMed: Float?, otherMed: Float?): String {
                    // Whether a tier gets a suggestion depends only on suggest being non-null, not
                    // on its sample count.
                    return if (suggest != null) {
                        "${name}建议 $suggest（我中位数 $selfMed / 其他人中位数 $otherMed，$samples 段）"
                    } else {
                        "${name}样本不足（$samples 段），不给建议"
                    }
                }
                val longBlock = suggestBlock("长段", r.longN, r.longSuggest, r.longSelfMedian, r.longOtherMedian)
                val midBlock = suggestBlock("中段", r.midN, r.midSuggest, r.midSelfMedian, r.midOtherMedian)
                val currentLine = "当前门限下：长段漏判 ${r.longMiss} 段、误判 ${r.longFalse} 段；" +
                    "中段漏判 ${r.midMiss} 段、误判 ${r.midFalse} 段"
                calibResult.text = "$longBlock\n$midBlock\n$currentLine"
            }
        }
    }
}
