/*
 * Encodes the first 320 samples of each call (20 ms of 16 kHz mono PCM) into one VoIP Opus packet
 * at 24 kbit/s and emits it trimmed to size; finish and close do nothing.
 */
package cn.elteren.recorder

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

/** Pure-Java Opus encoder (no native lib) as the Opus stage. */
class JavaOpus : PacketEncoder {
    private val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).also { it.setBitrate(24000) }
    override fun encode(pcm: ShortArray, emit: (ByteArray) -> Unit) {
        val out = ByteArray(4000)
        val n = enc.encode(pcm, 0, 320, out, 0, out.size)
        emit(out.copyOf(n))
    }
    override fun finish(emit: (ByteArray) -> Unit) {}
    override fun close() {}
}
