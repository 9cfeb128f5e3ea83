package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.RemoteEntry

/**
 * Maps an item index to the [key] of the item at that position.
 */
private class RemoteEntryKey(
    private val key: (RemoteEntry) -> Any,
    private val items: List<RemoteEntry>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
