/*
 * Groups a SourceKind, an entries count and a URL into one immutable value.
 */
package nl.talrovio.nowindcompanion

data class Detection(val kind: SourceKind, val entries: Int, val url: String)
