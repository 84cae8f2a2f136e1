/*
 * Stores the enrolled voiceprint as an AES256-GCM encrypted blob named by a plain pointer file.
 * All three methods are synchronized, so a save never interleaves with a read.
 */
package cn.elteren.recorder

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

// Keeps the enrolled voiceprint encrypted under noBackupFilesDir. A pointer
// file names the current blob; the blob holds the enrollment time, the
// speaker model hash and the vector. Saving keeps only the current blob and
// the pointer.
class VoiceStore(private val c: Context, private val master: MasterKey) {
    private val dir = File(c.noBackupFilesDir, "voiceprint").apply { mkdirs() }
    private val pointer = File(dir, "current")
    private fun encrypted(f: File) = EncryptedFile.Builder(
        c, f, master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
    ).build()

    @Synchronized fun read(): Pair<Long, FloatArray>? =
        if (!pointer.exists()) null else runCatching {
            val dataFile = File(dir, pointer.readText().trim())
            // The pointer must name a file directly inside dir; any other path makes read return
            // null.
            require(dataFile.canonicalFile.parentFile == dir.canonicalFile)
            val buf = ByteBuffer.wrap(encrypted(dataFile).openFileInput().use { it.readBytes() })
            val since = buf.long
            val hash = ByteArray(32).also(buf::get)
            // A blob written under a different speaker model hash is rejected, so read returns
            // null until re-enrollment.
            require(hash.contentEquals(Models.speakerHashBytes(c))) { "model_changed" }
            val n = buf.int
            // Bounds the count before allocating; an out-of-range count also yields null.
            require(n in 1..4096)
            since to FloatArray(n) { buf.float }
        }.getOrNull()

    @Synchronized fun save(vector: FloatArray) {
        val name = "enrolled-${UUID.randomUUID()}.bin"
        val dataFile = File(dir, name)
        val since = now()
        // The layout is 8 bytes of time, 32 of hash, 4 of count and 4 per float, so a 192-float
        // vector packs into 812 bytes. read expects exactly 32 hash bytes.
        val packed = ByteBuffer.allocate(8 + 32 + 4 + vector.size * 4)
            .putLong(since).put(Models.speakerHashBytes(c)).putInt(vector.size)
        vector.forEach(packed::putFloat)
        encrypted(dataFile).openFileOutput().use { it.write(packed.array()) }
        val temporary = File(dir, "current.tmp").apply { writeText(name) }
        // The blob is fully written before the pointer moves to it; a failed rename throws and
        // leaves the earlier pointer in place.
        check(temporary.renameTo(pointer))
        // Removes older blobs and any stray files.
        dir.listFiles()
            ?.filter { it.name != name && it.name != "current" }
            ?.forEach { it.delete() }
        Graph.prefs.edit().putLong("enrollment_since", since).commit()
    }

    /**
     * Deleting the pointer as well makes read return null.
     */
    @Synchronized fun clear() {
        dir.listFiles()?.forEach { it.delete() }
        Graph.prefs.edit().remove("enrollment_since").commit()
    }
}
