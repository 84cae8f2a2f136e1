/*
 * Accepts only regular files; directories and nonexistent paths fail the isFile test.
 */
package cn.elteren.recorder

import java.io.File

private object StorageFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile
    }
}
