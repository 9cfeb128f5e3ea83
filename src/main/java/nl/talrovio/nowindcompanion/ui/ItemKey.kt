package nl.talrovio.nowindcompanion.ui

// Maps a list index to the key of the item at that position.
class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The index must lie within items, and key may not return null.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
