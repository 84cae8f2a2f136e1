// Stand-in for androidx.core's FileProvider (AndroidX is not served here): maps files to
// content://<authority>/<name>/<path> from the <files-path>/<cache-path> roots of the provider's
// android.support.FILE_PROVIDER_PATHS meta-data, and serves them back read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        roots = roots(context, info.authority)
    }

    override fun onCreate() = true

    private fun fileFor(uri: Uri): File {
        val root = roots[uri.pathSegments.first()] ?: throw IllegalArgumentException("Unknown root: $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.canonicalPath)) { "Outside of root: $uri" }
        return file
    }

    /**
     * The mode argument is ignored and every file opens read-only; the AndroidX provider opens the
     * file in the mode asked for, such as "w" or "rw".
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    /**
     * Only .apk gets its own type and every other file is text/plain; AndroidX looks the type up
     * by file extension and falls back to application/octet-stream.
     */
    override fun getType(uri: Uri): String = if (fileFor(uri).name.endsWith(".apk")) "application/vnd.android.package-archive" else "text/plain"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    /**
     * AndroidX deletes the file here and returns 1 or 0; this stub throws instead.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException("read-only")

    companion object {
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS for $authority")
            val out = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                out[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "")
            }
            return out
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path.startsWith(it.value.canonicalPath + File.separator) }
                .maxByOrNull { it.value.canonicalPath.length }?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.substring(root.canonicalPath.length + 1)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(relative.split(File.separator).joinToString("/") { Uri.encode(it) }).build()
        }
    }
}
