package nl.talrovio.nowindcompanion.ui

// Default content type for items(): every item gets a null content type.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
