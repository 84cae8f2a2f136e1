// Stand-in for androidx.security.crypto's MasterKey (AndroidX is not served here, and Robolectric
// has no Android Keystore): a random AES-256 key kept in a file under noBackupFilesDir, where the
// real library keeps it in the Keystore under the same alias.
package androidx.security.crypto

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: SecretKey) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context, private val alias: String = DEFAULT_MASTER_KEY_ALIAS) {
        fun setKeyScheme(scheme: KeyScheme) = this

        fun build(): MasterKey = synchronized(MasterKey::class.java) {
            val file = File(context.noBackupFilesDir, "keystore/$alias")
            if (!file.exists()) {
                file.parentFile!!.mkdirs()
                val temp = File(file.path + ".tmp")
                temp.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
                check(temp.renameTo(file))
            }
            MasterKey(SecretKeySpec(file.readBytes(), "AES"))
        }
    }

    companion object {
        const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }
}
