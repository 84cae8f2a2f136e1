/*
 * Describes one release's version, APK location, SHA-256, size and notes, with empty or zero
 * defaults.
 */
package cn.elteren.recorder

data class ReleaseInfo(
    val versionCode: Int = 0, val versionName: String = "", val apkUrl: String = "",
    val sha256: String = "", val bytes: Long = 0, val notes: String = "")
