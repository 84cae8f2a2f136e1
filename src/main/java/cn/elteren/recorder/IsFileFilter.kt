/*
 * Predicate that accepts only regular files and rejects directories and missing paths.
 */
package cn.elteren.recorder

import java.io.File

internal object IsFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
