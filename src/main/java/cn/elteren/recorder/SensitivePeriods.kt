/*
 * Keeps the user's sensitive periods as encrypted JSON in preferences and expands them into
 * concrete epoch-millisecond windows. all and save round-trip the list. occurrences turns each
 * period into windows for yesterday, today and tomorrow. active keeps the windows that contain a
 * given time and have no override flag. overrideCurrent sets that flag for each currently active
 * window, keyed by period id plus day, so the next day's window is unaffected.
 */
package cn.elteren.recorder

import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object SensitivePeriods {
    private val gson = Gson()
    /**
     * A missing key parses as "[]", and any decryption or parse failure yields an empty list.
     */
    fun all(): List<SensitivePeriod> = runCatching { gson.fromJson(Graph.prefs.getString("periods", null)?.let(Graph.crypto::plain) ?: "[]", Array<SensitivePeriod>::class.java).toList() }.getOrDefault(emptyList())
    fun save(periods: List<SensitivePeriod>) {
        Graph.prefs.edit().putString("periods", Graph.crypto.text(gson.toJson(periods))).commit()
    }
    fun occurrences(at: Long = now()): List<PeriodOccurrence> {
        val zone = ZoneId.systemDefault(); val today: LocalDate = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        return all().flatMap { period ->
            (-1L..1L).mapNotNull { dayOffset ->
                val day = today.plusDays(dayOffset)
                // A non-empty date must equal day.toString(), the yyyy-MM-dd form. Otherwise
                // weekdays holds ISO numbers, 1 for Monday to 7 for Sunday.
                val applies = if (period.date.isNotEmpty()) period.date == day.toString() else day.dayOfWeek.value in period.weekdays
                if (!applies) return@mapNotNull null
                val start = day.atStartOfDay(zone).plusMinutes(period.startMinute.toLong()).toInstant().toEpochMilli()
                // A period ending at or before its start runs past midnight
                val endOffset = if (period.endMinute <= period.startMinute) 1 else 0
                // Example: start 1320 and end 360 give 22:00 to 06:00 the next day. Yesterday is
                // also checked, so such a window is still found after midnight.
                val end = day.atStartOfDay(zone).plusMinutes(period.endMinute.toLong() + endOffset * 24L * 60L).toInstant().toEpochMilli()
                PeriodOccurrence("${period.id}-$day", start, end, period.note)
            }
        }
    }
    fun active(at: Long = now()): List<PeriodOccurrence> = occurrences(at).filter { at in it.start until it.end && !Graph.prefs.getBoolean("override_${it.id}", false) }
    fun overrideCurrent() = active().forEach { Graph.prefs.edit().putBoolean("override_${it.id}", true).commit() }
}
