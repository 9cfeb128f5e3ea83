package nl.talrovio.nowindcompanion

import java.util.Locale

fun searchEntries(entries: List<RemoteEntry>, query: String): List<RemoteEntry> = search(entries, query) { it.name }

/**
 * Split [query] into whitespace terms (case-insensitive, duplicates dropped) and return the matching
 * [items], ranked best-first: items whose name contains every term come first, the rest are ranked by
 * the position of the first term they contain, and anything not matching at least one term is dropped.
 * Items with the same rank are ordered by their lowercased name. An empty query keeps every item in its
 * original order.
 */
fun <T> search(items: List<T>, query: String, name: (T) -> String): List<T> {
    // A blank query splits into one empty string, which the filter drops so it cannot match every
    // name.
    val terms = query.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase(Locale.ROOT) }
    if (terms.isEmpty()) return items
    return items.mapNotNull { item ->
        val hits = terms.map { name(item).contains(it, ignoreCase = true) }
        val first = hits.indexOf(true)
        when {
            first < 0 -> null
            // Full matches rank 0 and partial ones rank the first hit's index plus one, so with
            // terms "a b" a name containing only "b" ranks 2.
            hits.all { it } -> 0 to item
            else -> (first + 1) to item
        }
    }.sortedWith(compareBy({ it.first }, { name(it.second).lowercase(Locale.ROOT) })).map { it.second }
}
