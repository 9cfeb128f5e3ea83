/*
 * Opens named files in the root's `now` subfolder as streams, creating that folder and missing
 * write targets on demand; without a granted root, both calls return null.
 */
package nl.talrovio.nowindcompanion

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.InputStream
import java.io.OutputStream

/** Device files kept in the `now` folder of the storage root, matched by name ignoring case. */
class StorageDeviceFiles(private val context: Context, private val storage: StorageFolder) : DeviceFiles {

    private fun dir(): DocumentFile? = storage.root.value?.folder("now")

    /**
     * Scans the whole listing; when several names differ only by case, the first one listed wins.
     */
    private fun find(dir: DocumentFile, name: String): DocumentFile? =
        dir.listFiles().firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) }

    override fun openRead(name: String): InputStream? =
        dir()?.let { find(it, name) }?.let(storage::open)

    override fun openWrite(name: String, append: Boolean): OutputStream? {
        val dir = dir() ?: return null
        val file = find(dir, name) ?: dir.createFile("application/octet-stream", name) ?: return null
        // "wa" appends to existing content; "wt" truncates it first.
        return context.contentResolver.openOutputStream(file.uri, if (append) "wa" else "wt")
    }
}
