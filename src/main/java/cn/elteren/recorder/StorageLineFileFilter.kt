/*
 * Same test as StorageFileFilter: true only when the File is a regular file.
 */
package cn.elteren.recorder

import java.io.File

private object StorageLineFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile
    }
}
