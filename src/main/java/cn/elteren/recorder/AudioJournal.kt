/*
 * Records 16 kHz mono audio as a stream of length-prefixed Opus packets inside an EncryptedFile,
 * and registers each file as a chunk in Graph.db whose end time comes from the count of encoded
 * samples. An instance writes a header (MAGIC2 plus start), then every packet the encoder hands to
 * packet, and close drains the encoder before finishing the chunk. The companion reads files back
 * through a PacketSource: NewSource handles the MAGIC2 format, and OldSource handles the MAGIC
 * format, whose packets are each opened with Graph.crypto. recover repairs chunks still marked
 * "writing", and decode and decodeRange turn a chunk back into PCM.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.security.crypto.EncryptedFile
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusPacketInfo

/**
 * start is in milliseconds, because close adds a millisecond count to it, and it also names the
 * file, so journals with equal start share one path.
 */
class AudioJournal(c: Context, val start: Long) : Closeable {
    private val encryptedFile: EncryptedFile
    private val output: DataOutputStream
    val id: Long
    private val file: File
    private var encoder: PacketEncoder

    init {
        file = File(c.filesDir, "audio/$start.opj")
        file.parentFile!!.mkdirs()
        encryptedFile = EncryptedFile.Builder(
            c, file, Graph.master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
        // The stream is buffered, so packets reach the file only when output is flushed.
        output = encryptedFile.openFileOutput().buffered().let(::DataOutputStream)
        // The chunk row exists before any audio is written, which lets recover find it if the
        // process dies mid-recording.
        id = Graph.db.addChunk(file.absolutePath, start)
        // If constructing CodecOpus throws, recording falls back to JavaOpus.
        encoder = runCatching { CodecOpus() }.getOrElse { JavaOpus() }
        output.writeInt(MAGIC2)
        output.writeLong(start)
        // Flushing here puts the header in the file even if no packet ever follows.
        output.flush()
    }

    private var packets = 0L
    fun write(pcm: ShortArray) = encoder.encode(pcm, ::packet)

    private var samples = 0L
    private fun packet(b: ByteArray) {
        // The sample count is taken from the packet itself at 16 kHz, so a 20 ms packet adds 320
        // samples.
        val n = OpusPacketInfo.getNumSamples(b, 0, b.size, 16000)
        // A packet with no samples throws out of encode and stops the write.
        require(n > 0)
        output.writeInt(b.size)
        output.write(b)
        samples += n
        // Flushing every 50 packets bounds how much buffered audio a crash can lose.
        if (++packets % 50 == 0L) output.flush()
    }

    override fun close() {
        try {
            encoder.finish(::packet)
        } finally {
            encoder.close()
            // Each cleanup step is wrapped in runCatching so a failing flush or close cannot skip
            // finishChunk.
            runCatching { output.flush() }
            runCatching { output.close() }
            // Runs even when finish or the stream close throws, so the chunk always gets an end
            // time. samples / SAMPLES_PER_MS is milliseconds at 16 kHz, so 48000 samples end 3000 ms
            // after start.
            Graph.db.finishChunk(id, start + samples / SAMPLES_PER_MS)
        }
    }

    companion object {
        const val MAGIC = 0x4F504A31 // OPJ1
        const val MAGIC2 = 0x4F504A32 // OPJ2
        /**
         * At 16 kHz, each millisecond holds 16 samples.
         */
        private const val SAMPLES_PER_MS = 16L

        fun recover(c: Context) {
            for (chunk in Graph.db.chunks("writing")) {
                // A file that is missing or shorter than four bytes reads as 0, so it takes the
                // new-format path below.
                val old = (try {
                    DataInputStream(FileInputStream(chunk.path).buffered()).use { it.readInt() }
                } catch (e: Exception) { 0 }) == MAGIC
                if (old) {
                    runCatching {
                        RandomAccessFile(chunk.path, "rw").use { f ->
                            require(f.readInt() == MAGIC)
                            val start = f.readLong()
                            var samples = 0L
                            // end records the offset after the last packet that read, decrypted
                            // and decoded fully. The 12-byte header is the floor.
                            var end = f.filePointer
                            // For example, if the second record is cut short, the loop breaks and
                            // end stays at 12 + 4 + the first packet's length.
                            while (f.filePointer < f.length()) {
                                val ok = runCatching {
                                    val length = f.readInt()
                                    require(length in 28..<65537)
                                    val b = ByteArray(length)
                                    f.readFully(b)
                                    val p = Graph.crypto.open(b)
                                    val n = OpusPacketInfo.getNumSamples(p, 0, p.size, 16000)
                                    require(n > 0)
                                    samples += n
                                }.isSuccess
                                if (!ok) break
                                end = f.filePointer
                            }
                            // Truncating to end and syncing removes the torn tail, so later reads
                            // end on a whole packet.
                            f.setLength(end)
                            f.fd.sync()
                            Graph.db.finishChunk(chunk.id, start + samples / SAMPLES_PER_MS)
                            // commit writes the notice synchronously before the next chunk is
                            // handled.
                            Graph.prefs.edit()
                                .putString("recovery_notice", "上次异常退出，已恢复未完成录音 ${elapsed(samples / SAMPLES_PER_MS)}")
                                .commit()
                        }
                    }.onFailure { Graph.db.chunkStatus(chunk.id, "failed") }
                    continue
                }
                // New-format chunks are read until next returns null, at the end of the file or at
                // the first unreadable record, and the readable packets are then rewritten.
                runCatching {
                    val packets = mutableListOf<ByteArray>()
                    var samples = 0L
                    openSource(chunk).use { source ->
                        while (true) {
                            val packet = source.next() ?: break
                            val n = OpusPacketInfo.getNumSamples(packet, 0, packet.size, 16000)
                            require(n > 0)
                            packets += packet
                            samples += n
                        }
                    }
                    // A chunk with no readable packet fails and is marked failed.
                    require(packets.isNotEmpty())
                    // The packets go to a temp file and replace the original only after the whole
                    // rewrite is closed, so a failure here leaves the original file in place. The
                    // encryption binds the file name, so the temp file keeps the chunk's name in a
                    // sibling folder.
                    val temp = File(File(chunk.path).parent + ".tmp", File(chunk.path).name).apply { parentFile!!.mkdirs() }
                    val output = EncryptedFile.Builder(
                        c, temp, Graph.master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                    ).build().openFileOutput().buffered().let(::DataOutputStream)
                    output.use { out ->
                        out.writeInt(MAGIC2)
                        out.writeLong(chunk.start)
                        packets.forEach {
                            out.writeInt(it.size)
                            out.write(it)
                        }
                        out.flush()
                    }
                    // If the rename returns false, require throws and the chunk is marked failed.
                    require(temp.renameTo(File(chunk.path)))
                    Graph.db.finishChunk(chunk.id, chunk.start + samples / SAMPLES_PER_MS)
                    Graph.prefs.edit()
                        .putString("recovery_notice", "上次异常退出，已恢复未完成录音 ${elapsed(samples / SAMPLES_PER_MS)}")
                        .commit()
                }.onFailure { Graph.db.chunkStatus(chunk.id, "failed") }
            }
            // Playback cache files are cleared after every chunk has been handled.
            File(c.cacheDir, "playback").deleteRecursively()
        }

        /**
         * The header check matches the one in recover, and an unreadable file opens as NewSource,
         * whose init then throws.
         */
        private fun openSource(chunk: Chunk): PacketSource {
            val old = (try {
                DataInputStream(FileInputStream(chunk.path).buffered()).use { it.readInt() }
            } catch (e: Exception) { 0 }) == MAGIC
            return if (old) OldSource(chunk) else NewSource(chunk)
        }

        fun decodeRange(
            chunk: Chunk, fromMs: Long, toMs: Long,
            onTiming: ((decryptMs: Long, decodeMs: Long, packets: Int) -> Unit)? = null
        ): ShortArray {
            // 1920 采样 = 16kHz 下 120ms，Opus 允许的最长帧
            val sampleRate = 16000
            val maxFrame = 1920
            // Frame math assumes 20 ms per packet. Decoding starts 10 packets before fromMs. With
            // start 0, fromMs 1000 and toMs 2000, packets 40 through 101 are decoded.
            val requestedFrames = (fromMs - chunk.start) / 20 - 10
            val safeStartFrame = requestedFrames.coerceAtLeast(0)
            val safeEndFrame = ((toMs - chunk.start) / 20 + 1).coerceAtLeast(safeStartFrame)

            val frames = ArrayList<ShortArray>()
            val decoder = OpusDecoder(sampleRate, 1)
            var totalSamples = 0
            var decryptMs = 0L; var decodeMs = 0L
            var frameIndex = 0L
            openSource(chunk).use { source ->
                while (frameIndex < safeStartFrame) { source.skip(); frameIndex++ }
                while (frameIndex <= safeEndFrame) {
                    // Only successful reads add to decryptMs, and a null packet ends decoding
                    // early.
                    val packet = run { val s = now(); source.next()?.also { decryptMs += now() - s } } ?: break
                    val buffer = ShortArray(maxFrame)
                    val samples = run { val s = now(); decoder.decode(packet, 0, packet.size, buffer, 0, buffer.size, false).also { decodeMs += now() - s } }
                    // decode returns the sample count, so the buffer is trimmed to the samples
                    // actually produced.
                    frames += buffer.copyOf(samples)
                    totalSamples += samples
                    frameIndex++
                }
            }
            onTiming?.invoke(decryptMs, decodeMs, frames.size)
            val audio = ShortArray(totalSamples)
            var offset = 0
            for (frame in frames) { frame.copyInto(audio, offset); offset += frame.size }
            val startMs = chunk.start + safeStartFrame * 20L
            // In the example, startMs is 800, so from is 3200 and to is 19200, returning 16000
            // samples. Clamping keeps the range inside audio when the chunk ends early.
            val from = ((fromMs - startMs) * 16).toInt().coerceIn(0, audio.size)
            val to = ((toMs - startMs) * 16).toInt().coerceIn(from, audio.size)
            return audio.copyOfRange(from, to)
        }

        /**
         * Decodes every packet of the chunk. onProgress fires every 2000 packets and once more at
         * the end.
         */
        fun decode(chunk: Chunk, onProgress: ((frames: Int, micros: Long) -> Unit)? = null): ShortArray {
            val pcm = ArrayList<ShortArray>()
            val decodeStart = now()
            val sampleRate = 16000
            val decoder = OpusDecoder(sampleRate, 1)
            var samples = 0
            var frames = 0
            openSource(chunk).use { source ->
                while (true) {
                    val packet = source.next() ?: break
                    val buffer = ShortArray(1920)
                    val length = decoder.decode(packet, 0, packet.size, buffer, 0, buffer.size, false)
                    pcm += buffer.copyOf(length)
                    samples += length
                    frames++
                    if (frames % 2000 == 0) onProgress?.invoke(frames, now() - decodeStart)
                }
            }
            onProgress?.invoke(frames, now() - decodeStart)
            val out = ShortArray(samples)
            var offset = 0
            for (frame in pcm) { frame.copyInto(out, offset); offset += frame.size }
            return out
        }

        /**
         * Implementations return null from next and ignore errors in skip, so a bad record looks
         * like the end of the stream.
         */
        private interface PacketSource : Closeable {
            fun next(): ByteArray?
            /** 跳过下一个包。 */
            fun skip()
        }

        /**
         * The header is consumed in init, and a header other than MAGIC2 makes the constructor
         * throw.
         */
        private class NewSource(chunk: Chunk) : PacketSource {
            private val f = DataInputStream(Graph.context.let {
                EncryptedFile.Builder(it, File(chunk.path), Graph.master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            }.openFileInput().buffered())
            init { require(f.readInt() == MAGIC2); f.readLong() }
            override fun next() = try {
                val length = f.readInt()
                require(length in 1..<65537)
                ByteArray(length).also(f::readFully)
            } catch (e: Exception) { null }
            override fun skip() { try { val n = f.readInt(); require(n in 1..<65537); f.skipBytes(n) } catch (e: Exception) {} }
            override fun close() { runCatching { f.close() } }
        }

        /**
         * The file is read as plain bytes, and each packet is decrypted separately with
         * Graph.crypto.open.
         */
        private class OldSource(chunk: Chunk) : PacketSource {
            private val f = DataInputStream(FileInputStream(chunk.path).buffered())
            init { require(f.readInt() == MAGIC); f.readLong() }
            override fun next() = try {
                val length = f.readInt()
                require(length in 28..<65537)
                Graph.crypto.open(ByteArray(length).also(f::readFully))
            } catch (e: Exception) { null }
            override fun skip() { try { val n = f.readInt(); require(n in 28..<65537); f.skipBytes(n) } catch (e: Exception) {} }
            override fun close() { runCatching { f.close() } }
        }
    }
}
