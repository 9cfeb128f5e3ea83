/*
 * Accepts any item, ignores it, and always yields null as the content type.
 */
package nl.talrovio.nowindcompanion.ui

private object NoRemoteContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
