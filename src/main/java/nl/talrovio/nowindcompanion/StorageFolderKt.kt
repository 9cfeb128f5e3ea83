@file:JvmName("StorageFolderKt")

package nl.talrovio.nowindcompanion

import androidx.documentfile.provider.DocumentFile
import java.io.IOException

/**
 * Also names the folder under Download where the picker starts.
 */
const val APP_FOLDER = "nowindcompanion"
private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"


/** The subdirectory [name] of this folder, created on demand. */
fun DocumentFile.folder(name: String): DocumentFile =
    findFile(name)?.takeIf { it.isDirectory }
        ?: createDirectory(name)
        ?: throw IOException("could not create folder $name")

/**
 * A fresh, empty document [name] under this folder.
 *
 * An existing entry of that name is deleted first.
 */
@Throws(IOException::class)
fun DocumentFile.replaceFile(name: String): DocumentFile {
    // Deleting first makes the new document start empty instead of keeping old content.
    findFile(name)?.delete()
    // A null from the provider becomes an IOException, so callers never get null.
    return createFile("application/octet-stream", name)
        ?: throw IOException("could not create $name")
}
