package cn.elteren.recorder

import android.content.ContentValues
import android.database.Cursor

/**
 * Booleans are stored as 1 or 0, and any other type throws IllegalStateException.
 */
fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
    for ((k, v) in pairs) when (v) {
        null -> putNull(k); is String -> put(k, v); is Long -> put(k, v); is Int -> put(k, v)
        is Float -> put(k, v); is Double -> put(k, v); is Boolean -> put(k, if (v) 1 else 0)
        else -> error("Unsupported value") }
}

/**
 * These throw if the column is absent.
 */
fun Cursor.long(n: String) = getLong(getColumnIndexOrThrow(n))
fun Cursor.int(n: String) = getInt(getColumnIndexOrThrow(n))
/**
 * A SQL NULL reads as an empty string.
 */
fun Cursor.str(n: String): String = getString(getColumnIndexOrThrow(n)) ?: ""
