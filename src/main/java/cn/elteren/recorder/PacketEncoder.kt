/*
 * Encoder contract: encode and finish hand output packets to emit, and encode may throw
 * OpusException.
 */
package cn.elteren.recorder

import java.io.Closeable
import io.github.jaredmdobson.concentus.OpusException

interface PacketEncoder : Closeable {
    @Throws(OpusException::class)
    fun encode(pcm: ShortArray, emit: (ByteArray) -> Unit)

    fun finish(emit: (ByteArray) -> Unit)
}
