/*
 * Stateless helpers for date and time text in the device's default zone, a streaming SHA-256 hex
 * digest of a file, similarity math for float vectors, and network checks through
 * ConnectivityManager. The day helpers turn an ISO yyyy-MM-dd string into epoch milliseconds, and
 * dateOf maps milliseconds back to such a string.
 */
package cn.elteren.recorder

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.sqrt

fun now(): Long = System.currentTimeMillis()
/**
 * dayStart and dayEnd give a half-open [start, end) range, taking the next midnight so a day with
 * a DST shift keeps its real length; a malformed string throws.
 */
fun dayStart(day: String): Long = LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
fun dayEnd(day: String): Long = LocalDate.parse(day).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
fun today(): String = LocalDate.now().toString()
fun dateOf(time: Long): String = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().toString()
fun clock(time: Long): String = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
fun elapsed(ms: Long): String {
    // Negative input clamps to zero; for example, 3723000 ms gives s = 3723, printed as 01:02:03,
    // and hours past 24 are not wrapped.
    val s = ms.coerceAtLeast(0) / 1000
    return "%02d:%02d:%02d".format(Locale.ROOT, s / 3600, s / 60 % 60, s % 60)
}

fun sha256(f: File): String {
    val d = MessageDigest.getInstance("SHA-256")
    // Reads in 64 KiB chunks, so a large file is never held whole; the result is 64 lowercase hex
    // characters.
    f.inputStream().use { inp ->
        val b = ByteArray(65536)
        while (true) {
            val n = inp.read(b)
            if (n < 0) break
            d.update(b, 0, n)
        }
    }
    return d.digest().joinToString("") { "%02x".format(it) }
}

fun cosine(a: FloatArray, b: FloatArray): Float {
    require(a.size == b.size)
    var dot = 0.0
    var na = 0.0
    var nb = 0.0
    for (i in a.indices) {
        dot += a[i] * b[i]
        na += a[i] * a[i]
        nb += b[i] * b[i]
    }
    val d = na * nb
    // A zero vector on either side gives 0 instead of NaN, and clamping absorbs rounding that
    // pushes the ratio slightly past ±1.
    return if (d == 0.0) 0f else (dot / sqrt(d)).toFloat().coerceIn(-1f, 1f)
}

fun normalize(v: FloatArray): FloatArray {
    val n = sqrt(v.fold(0.0) { acc, x -> acc + x * x }).toFloat()
    require(n > 0f)
    return FloatArray(v.size) { v[it] / n }
}

fun network(c: Context): String {
    val cm = c.getSystemService(ConnectivityManager::class.java)
    // A missing network, missing capabilities or no internet capability all return the same
    // offline label.
    val a = cm.activeNetwork ?: return "离线"
    val cap = cm.getNetworkCapabilities(a) ?: return "离线"
    if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "离线"
    return if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "Wi-Fi" else "流量"
}

fun isMetered(c: Context): Boolean {
    val cm = c.getSystemService(ConnectivityManager::class.java)
    val a = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(a) ?: return false
    return !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}
