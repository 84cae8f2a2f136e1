// Stand-in for androidx.security.crypto's EncryptedFile (AndroidX is not served here): streaming
// AES-256-GCM in 4 KB segments. A per-file key is derived (HKDF-SHA256) from the master key, a
// random salt in the header and the file name, so, as with the real class, a file renamed after it
// was written no longer opens; each segment carries its own tag and a nonce built from its index and
// a last-segment flag, so a truncated file still yields every complete segment before the cut and
// then fails, as the real scheme does.
package androidx.security.crypto

import android.content.Context
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedFile private constructor(private val file: File, private val master: MasterKey) {
    enum class FileEncryptionScheme { AES256_GCM_HKDF_4KB }

    class Builder(context: Context, private val file: File, private val master: MasterKey, scheme: FileEncryptionScheme) {
        fun build() = EncryptedFile(file, master)
    }

    /** Like the real class, refuses to overwrite an existing file. */
    fun openFileOutput(): OutputStream {
        if (file.exists()) throw IOException("output file already exists, please use a new file: ${file.name}")
        val salt = ByteArray(SALT).also(SecureRandom()::nextBytes)
        val prefix = ByteArray(PREFIX).also(SecureRandom()::nextBytes)
        val out = FileOutputStream(file)
        out.write(salt); out.write(prefix)
        return SegmentOutput(out, key(salt), prefix)
    }

    fun openFileInput(): InputStream {
        val input = DataInputStream(FileInputStream(file).buffered())
        val salt = ByteArray(SALT); val prefix = ByteArray(PREFIX)
        input.readFully(salt); input.readFully(prefix)
        return SegmentInput(input, key(salt), prefix)
    }

    private fun key(salt: ByteArray): SecretKeySpec {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(master.key.encoded)
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(extract, "HmacSHA256")) }
            .doFinal(file.name.toByteArray() + byteArrayOf(1))
        return SecretKeySpec(expand, "AES")
    }

    private companion object {
        const val SALT = 32
        const val PREFIX = 7
        const val SEGMENT = 4096
        const val TAG = 16

        fun cipher(mode: Int, key: SecretKeySpec, prefix: ByteArray, index: Int, last: Boolean): Cipher {
            val nonce = ByteBuffer.allocate(12).put(prefix).putInt(index).put(if (last) 1 else 0).array()
            return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(TAG * 8, nonce)) }
        }
    }

    private class SegmentOutput(private val out: OutputStream, private val key: SecretKeySpec, private val prefix: ByteArray) : OutputStream() {
        private val buffer = ByteArray(SEGMENT)
        private var size = 0
        private var index = 0
        private var closed = false

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            val end = off + len
            while (at < end) {
                // A full buffer is sealed only once more data follows, so the last segment can be flagged.
                if (size == SEGMENT) seal(false)
                val n = minOf(SEGMENT - size, end - at)
                System.arraycopy(b, at, buffer, size, n)
                size += n; at += n
            }
        }

        private fun seal(last: Boolean) {
            out.write(cipher(Cipher.ENCRYPT_MODE, key, prefix, index++, last).doFinal(buffer, 0, size))
            size = 0
        }

        override fun flush() = out.flush()

        override fun close() {
            if (closed) return
            closed = true
            try { seal(true); out.flush() } finally { out.close() }
        }
    }

    private class SegmentInput(private val input: DataInputStream, private val key: SecretKeySpec, private val prefix: ByteArray) : InputStream() {
        private var plain = ByteArray(0)
        private var at = 0
        private var index = 0
        private var ended = false

        /** Reads and opens the next segment; false at the authenticated end of the file. */
        private fun fill(): Boolean {
            if (ended) return false
            val sealed = ByteArray(SEGMENT + TAG)
            var n = 0
            while (n < sealed.size) { val r = input.read(sealed, n, sealed.size - n); if (r < 0) break; n += r }
            if (n < TAG) throw EOFException("truncated encrypted file")
            // A short segment must be the last one; a full one may be either, so try "not last" first.
            val atEnd = n < sealed.size || input.available() == 0 && peekEnd()
            plain = try {
                cipher(Cipher.DECRYPT_MODE, key, prefix, index, atEnd).doFinal(sealed, 0, n)
            } catch (e: Exception) {
                throw IOException("segment $index failed authentication", e)
            }
            index++; at = 0; ended = atEnd
            return true
        }

        private fun peekEnd(): Boolean {
            input.mark(1); val next = input.read(); input.reset(); return next < 0
        }

        override fun read(): Int {
            while (at >= plain.size) if (!fill()) return -1
            return plain[at++].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (at >= plain.size) if (!fill()) return -1
            val n = minOf(len, plain.size - at)
            System.arraycopy(plain, at, b, off, n)
            at += n
            return n
        }

        override fun close() = input.close()
    }
}
