/*
 * Opens a mono 16-bit recorder at the first supported rate and returns 20 ms chunks converted to
 * 16 kHz. The three private fields carry resampler state from one read call to the next, so reads
 * must come in sequence from one running stream. start must come before read, and close stops and
 * then releases.
 */
package cn.elteren.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.Closeable

class Microphone private constructor(val record: AudioRecord, val rate: Int) : Closeable {
    /**
     * Number of input samples consumed by earlier reads, which is the global index of buffer[0].
     */
    private var totalInput = 0L
    /**
     * Global input position of the next output sample, advanced by step after each output.
     */
    private var nextOutput = 0.0
    /**
     * Last input sample of the previous chunk, the left neighbour for interpolating across a chunk
     * boundary.
     */
    private var previous = 0

    fun start() { record.startRecording(); check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) }
    /**
     * Stop errors are swallowed so that close still reaches release.
     */
    fun stop() { runCatching { record.stop() } }
    override fun close() { stop(); record.release() }

    // Reads 20 ms of audio and resamples it to 16 kHz by linear interpolation.
    fun read(): ShortArray {
        // rate / 50 samples is 20 ms, e.g. 960 samples at 48000.
        val buffer = ShortArray(rate / 50)
        val count = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
        check(count > 0) { "microphone_read" }
        if (rate == 16000) return buffer.copyOf(count)
        val out = ArrayList<Short>()
        val step = rate / 16000.0
        for (index in 0 until count) {
            val next = totalInput + index
            while (nextOutput <= next) {
                // At 44100 the step is 2.75625, so the output at position 2.75625 is emitted at
                // index 3 with ratio 0.75625 between buffer[2] and buffer[3]. At 48000 the step is
                // 3.0 and the ratio is always 1, so every third sample is copied.
                val ratio = (nextOutput - (next - 1)).coerceIn(0.0, 1.0)
                out.add((previous + (buffer[index] - previous) * ratio).toInt().toShort())
                nextOutput += step
            }
            previous = buffer[index].toInt()
        }
        totalInput += count
        return out.toShortArray()
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun open(): Microphone {
            // 16000 is tried first, so when it works read returns samples without resampling.
            for (rate in listOf(16000, 48000, 44100)) {
                val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                if (min <= 0) continue
                // The size is in bytes, so rate / 5 bytes of 16-bit audio guarantees at least 100
                // ms of buffering.
                val record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min.coerceAtLeast(rate / 5))
                if (record.state == AudioRecord.STATE_INITIALIZED) return Microphone(record, rate)
                record.release()
            }
            error("microphone_unavailable")
        }
    }
}
