/*
 * Describes one sensitive time period: start and end as minutes of the day, plus either ISO
 * weekdays or a single date, and a note.
 */
package cn.elteren.recorder

import java.util.UUID

data class SensitivePeriod(
    val id: String = UUID.randomUUID().toString(),
    val startMinute: Int,
    val endMinute: Int,
    val weekdays: List<Int> = emptyList(),
    val date: String = "",
    val note: String = ""
)
