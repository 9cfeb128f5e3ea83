package nl.talrovio.nowindcompanion

/** Size text; for a zip also the disk image size when known */
fun LibraryFile.sizeText(): String = if (!name.endsWith(".zip", ignoreCase = true)) formatSize(size) else {
    // Without a known imageSize, only the zip size is shown.
    imageSize?.let { "${formatSize(imageSize)} dsk  \u00b7  ${formatSize(size)} zip" } ?: "${formatSize(size)} zip"
}
