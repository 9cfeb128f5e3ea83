package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.ArchiveType

/**
 * Maps an item index to the [key] of the item at that position.
 */
private class ArchiveTypeKey(
    private val key: (ArchiveType) -> Any,
    private val items: Array<ArchiveType>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of yielding a key.
     */
    override fun invoke(index: Int) = key(items[index])
}
