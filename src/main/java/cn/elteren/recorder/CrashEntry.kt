/*
 * Holds one parsed crash file: its name, its millisecond timestamp and its headline.
 */
package cn.elteren.recorder

data class CrashEntry(val name: String, val time: Long, val headline: String) {
    val timeText: String get() = CrashLog.formatTime(time)
}
