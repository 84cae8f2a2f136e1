package cn.elteren.recorder

import java.io.File
import kotlin.jvm.internal.Lambda

internal object IsFileFilter : Lambda<Boolean>(1), (File) -> Boolean {
    /**
     * True only for regular files; directories and missing paths give false.
     */
    override fun invoke(p1: File): Boolean = p1.isFile
}
