package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.ArchiveType

/**
 * Maps an item index to the [contentType] of the item at that position.
 */
private class ArchiveTypeContentType(
    private val contentType: (ArchiveType) -> Any?,
    private val items: Array<ArchiveType>,
) : (Int) -> Any? {
    /**
     * A null result from contentType passes through unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
