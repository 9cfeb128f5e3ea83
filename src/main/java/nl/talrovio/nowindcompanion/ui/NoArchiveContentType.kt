/*
 * A content type function that ignores its item and always returns null.
 */
package nl.talrovio.nowindcompanion.ui

private object NoArchiveContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
