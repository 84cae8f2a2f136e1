/*
 * Plays a slice of a decoded chunk as 16 kHz mono PCM through a streaming AudioTrack on a single
 * background thread. load decodes the chunk, cuts out the segment and starts the write loop;
 * toggle, seek and faster change the volatile fields that loop reads. Each load, restart or close
 * increments generation, and an older loop exits at its next check.
 */
package cn.elteren.recorder

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import java.util.concurrent.Executors

class Playback {
    @Volatile private var generation = 0
    @Volatile private var track: AudioTrack? = null
    @Volatile var playing = false; private set
    @Volatile var pcm: ShortArray = ShortArray(0); private set
    @Volatile var position = 0; private set
    @Volatile var segment: Segment? = null; private set
    @Volatile var speed = 1f; private set
    private val executor = Executors.newSingleThreadExecutor()

    fun load(s: Segment, onError: () -> Unit, startMs: Long = 0L) {
        // Incrementing generation first stops any running loop, and flush drops audio already
        // buffered.
        val seq = ++generation; playing = false; track?.pause(); track?.flush()
        executor.execute {
            runCatching {
                val ch = Graph.db.chunk(s.chunk) ?: error("expired"); require(!ch.deleted)
                // 16 samples per millisecond at 16 kHz
                val samples = AudioJournal.decode(ch); val from = ((s.offset * 16).toInt()).coerceIn(0, samples.size)
                // The end is taken relative to the chunk start and clamped to at least from, so
                // the range is never inverted.
                val to = (((s.end - ch.start) * 16).toInt()).coerceIn(from, samples.size)
                // Drops the result if another load started while this chunk was decoding.
                if (seq != generation) return@runCatching
                pcm = samples.copyOfRange(from, to); position = ((startMs * 16).toInt()).coerceIn(0, pcm.size)
                segment = s; playing = true; play(seq)
            }.onFailure { onError() }
        }
    }

    private fun play(seq: Int) {
        val t = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(16000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(6400).setTransferMode(AudioTrack.MODE_STREAM).build(); track = t
        try {
            t.play(); t.playbackParams = PlaybackParams().setSpeed(speed)
            while (seq == generation && position < pcm.size) {
                // While paused, the loop polls every 40 ms instead of exiting, so the track stays
                // open.
                if (!playing) { Thread.sleep(40); continue }
                // At most 1600 samples (100 ms) go into one blocking write, so pause and seek take
                // effect within about one block.
                val n = minOf(1600, pcm.size - position); val written = t.write(pcm, position, n, AudioTrack.WRITE_BLOCKING)
                if (written <= 0) break; position += written
            }
        } finally {
            // Only the current loop clears playing, so a stale loop cannot stop newer playback.
            if (seq == generation) playing = false
            runCatching { t.stop() }; t.release(); if (track === t) track = null
        }
    }

    /**
     * Restarts from 0 once the end was reached; if the loop has already ended and released the
     * track, a new loop starts under a new generation.
     */
    fun toggle() { if (segment == null) return; playing = !playing; if (playing && position >= pcm.size) position = 0; if (playing && track == null) { val seq = ++generation; executor.execute { play(seq) } }; if (playing) track?.play() else track?.pause() }
    /**
     * delta is in seconds, at 16000 samples per second, and the target is clamped to the buffer.
     */
    fun seek(delta: Int) { val target = (position + delta * 16000).coerceIn(0, pcm.size); track?.pause(); track?.flush(); position = target; if (playing) track?.play() }
    /**
     * value is in thousandths. With 160000 samples, value 500 and position 16000, delta is
     * (80000-16000)/16000 = 4, so the new position is 80000; integer division truncates to whole
     * seconds.
     */
    fun seekFraction(value: Int) = seek(((pcm.size.toLong() * value / 1000 - position) / 16000).toInt())
    /**
     * Cycles the speed 1 → 1.5 → 2 → 1.
     */
    fun faster() { speed = when (speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }; track?.playbackParams = PlaybackParams().setSpeed(speed) }

    /**
     * Zeroes the samples before dropping them, and shutdownNow interrupts a sleeping or blocked
     * loop.
     */
    fun close() { generation++; playing = false; runCatching { track?.pause() }; executor.shutdownNow(); pcm.fill(0); pcm = ShortArray(0) }
}
