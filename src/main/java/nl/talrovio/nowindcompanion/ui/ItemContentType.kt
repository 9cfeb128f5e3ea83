package nl.talrovio.nowindcompanion.ui

// Maps a list index to the content type of the item at that position.
class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items; unlike ItemKey, a null result is allowed.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
