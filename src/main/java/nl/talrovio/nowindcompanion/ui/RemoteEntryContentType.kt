package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.RemoteEntry

/**
 * Maps an item index to the [contentType] of the item at that position.
 */
private class RemoteEntryContentType(
    private val contentType: (RemoteEntry) -> Any?,
    private val items: List<RemoteEntry>,
) : (Int) -> Any? {
    /**
     * A null result from contentType passes through unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
