package cn.elteren.recorder

import java.io.File

/**
 * Trimmed, so a trailing newline in a marker file still matches a hash. Returns null when the file
 * is absent.
 */
fun File.readTextOrNull() = if (exists()) readText().trim() else null
