/*
 * Wraps a MediaCodec Opus encoder: encode queues one PCM frame and emits any packets already ready
 * without waiting, finish sends end-of-stream and drains with waits, and close stops and releases
 * the codec. Frames go through encode before a single finish call, then close; the frame counter
 * sets each timestamp.
 */
package cn.elteren.recorder

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteOrder

/** MediaCodec Opus 编码器：16 kHz 单声道，24 kbps，每帧 20 ms。 */
class CodecOpus : PacketEncoder {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    private var frames = 0L

    init {
        try {
            codec.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
                    // 640 bytes is one 20 ms frame: 16 000 Hz × 0.02 s = 320 samples, at 2 bytes
                    // each.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE
            )
            codec.start()
        } catch (t: Throwable) { codec.release(); throw t }
    }

    override fun encode(pcm: ShortArray, emit: (ByteArray) -> Unit) {
        // 最多等 10 ms 取输入缓冲，取不到直接抛异常
        val inIdx = codec.dequeueInputBuffer(10_000)
        check(inIdx >= 0)
        codec.getInputBuffer(inIdx)!!.run {
            clear(); order(ByteOrder.LITTLE_ENDIAN)
            pcm.forEach { putShort(it) }
        }
        // Assumes 320 samples per call; timestamps are in microseconds, so frame 3 starts at 60
        // 000.
        codec.queueInputBuffer(inIdx, 0, 640, frames++ * 20_000L, 0)
        drain(false, emit)
    }

    private fun drain(end: Boolean, emit: (ByteArray) -> Unit) {
        val info = MediaCodec.BufferInfo(); var retries = 0
        while (true) {
            val idx = codec.dequeueOutputBuffer(info, if (end) 10_000L else 0L)
            when {
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
                idx >= 0 -> {
                    // 非音频包头，跳过
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        val bytes = ByteArray(info.size)
                        codec.getOutputBuffer(idx)!!.run { position(info.offset); get(bytes) }
                        emit(bytes)
                    }
                    // The end flag is read before the buffer is handed back, so the last packet
                    // still returns it to the codec.
                    val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(idx, false)
                    if (eos) return
                }
                // 收尾时最多再等 50 次，否则无输出即返回
                !end || ++retries > 50 -> return
            }
        }
    }

    override fun finish(emit: (ByteArray) -> Unit) {
        val idx = codec.dequeueInputBuffer(10_000)
        // If no input buffer frees up within 10 ms, no end-of-stream is sent and nothing is
        // drained.
        if (idx >= 0) { codec.queueInputBuffer(idx, 0, 0, frames * 20_000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM); drain(true, emit) }
    }

    /**
     * stop can throw when the codec is in a bad state; runCatching lets release still run.
     */
    override fun close() { runCatching { codec.stop() }; codec.release() }
}
