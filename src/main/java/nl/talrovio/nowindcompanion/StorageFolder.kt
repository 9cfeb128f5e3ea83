@file:JvmName("StorageFolderKt")

package nl.talrovio.nowindcompanion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Also names the folder under Download where the picker starts.
 */
const val APP_FOLDER = "nowindcompanion"
private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

/**
 * The user-chosen storage root: the folder tree granted through SAF.
 */
class StorageFolder(private val context: Context) {

    /**
     * Read once at construction; grants changed outside grant() are not seen until grant() runs
     * again.
     */
    private val _root = MutableStateFlow(grantedRoot())

    /** The granted root folder, or null when no usable grant is held. */
    val root: StateFlow<DocumentFile?> = _root

    private fun grantedRoot(): DocumentFile? {
        // Read-only or write-only grants are ignored; only the first grant with both is used.
        val granted = context.contentResolver.persistedUriPermissions
            .firstOrNull { it.isReadPermission && it.isWritePermission }
            ?: return null
        // A tree that no longer resolves to a directory yields no root.
        return DocumentFile.fromTreeUri(context, granted.uri)?.takeIf { it.isDirectory }
    }

    /** Picker starting point: a document URI to `Download/nowindcompanion` on the primary
     *  volume, created on demand, or to `Download/` when that folder can't be made. */
    fun pickerStart(): Uri {
        // The mkdirs result is ignored; isDirectory below decides which folder the picker opens.
        val downloads = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            APP_FOLDER,
        ).apply { mkdirs() }
        // Document id is `primary:` plus the path relative to the primary volume, e.g.
        // `primary:Download/nowindcompanion`.
        return DocumentsContract.buildDocumentUri(
            EXTERNAL_STORAGE_AUTHORITY,
            "primary:" + if (downloads.isDirectory) Environment.DIRECTORY_DOWNLOADS + '/' + APP_FOLDER
            else Environment.DIRECTORY_DOWNLOADS,
        )
    }

    /** Grants [tree] as the storage root, replacing any earlier grant. */
    fun grant(tree: Uri) {
        val resolver = context.contentResolver
        // Drops every other persisted grant so at most this tree is held.
        for (old in resolver.persistedUriPermissions) {
            // The same tree is skipped, so granting it again does not release it before it is
            // retaken.
            if (old.uri != tree) {
                resolver.releasePersistableUriPermission(
                    old.uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        }
        resolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Re-read from persisted grants, so root stays null unless the tree is a read/write
        // directory.
        _root.value = grantedRoot()
    }

    /** Plain stream to [file]. */
    fun open(file: DocumentFile): InputStream =
        context.contentResolver.openInputStream(file.uri)
            ?: throw IOException("could not open ${file.name}")

    /**
     * Replaces the content of [file] and syncs the write to disk before
     * returning.
     */
    @Throws(IOException::class)
    fun <T> write(file: DocumentFile, block: (FileOutputStream) -> T): T {
        // "wt" truncates, so content left from before is not kept past the new end.
        val descriptor = context.contentResolver.openFileDescriptor(file.uri, "wt")
            ?: throw IOException("could not write ${file.name}")
        return descriptor.use {
            // Sync runs before the stream closes; if block throws, nothing is synced.
            FileOutputStream(it.fileDescriptor).use { stream ->
                block(stream).also { stream.fd.sync() }
            }
        }
    }
}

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
