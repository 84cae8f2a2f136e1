/*
 * Formats its units as lines tagged with id, time span and confidence.
 */
package cn.elteren.recorder

data class TextBlock(val units: List<TextUnit>) {
    val text: String get() = units.joinToString("\n") { "[${it.id} ${clock(it.start)}-${clock(it.end)} ${if (it.low) "低置信度" else "已核对"}] ${it.text}" }
}
