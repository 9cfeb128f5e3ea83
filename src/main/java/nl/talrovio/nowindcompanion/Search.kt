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

/** What the MSX asks for with CHANGEIMAGE: an image [name], and its DOS2 choice when it gives one. */
data class ImageRequest(val name: String, val enableDos2: Boolean?)

/**
 * The text of CHANGEIMAGE: an image name, quoted or not, and an optional /DOS2 (on) or /DOS1
 * (off) among its words. For example `"nemesis 2 /dos2"` gives the name "nemesis 2" with DOS2 on.
 */
fun parseImageRequest(body: String): ImageRequest {
    val words = stripQuotes(body).trim().split(Regex("\\s+"))
    val dos2 = words.lastOrNull { it.equals("/DOS2", true) || it.equals("/DOS1", true) }
    return ImageRequest(words.filterNot { it.startsWith("/") }.joinToString(" "), dos2?.equals("/DOS2", true))
}

/**
 * [name] as it is compared: lower case, without a disk or ROM extension, with every run of other
 * characters than letters and digits as one space. "Nemesis_2.dsk" gives "nemesis 2".
 */
fun imageKeyword(name: String): String {
    val lower = name.lowercase(Locale.ROOT)
    val base = if (hasDiskExtension(lower) || hasRomExtension(lower)) lower.substringBeforeLast('.') else lower
    return base.replace(Regex("[^a-z0-9]+"), " ").trim()
}

/**
 * The item whose [name] holds every word of [keyword], ranked by [search]; one that holds the
 * keyword as a whole comes first. Null when nothing holds every word.
 */
fun <T> List<T>.bestMatch(keyword: String, name: (T) -> String): T? {
    val terms = keyword.split(' ').filter { it.isNotEmpty() }
    val matches = search(this, keyword) { imageKeyword(name(it)) }
        .filter { item -> terms.all { imageKeyword(name(item)).contains(it) } }
    return matches.firstOrNull { imageKeyword(name(it)).contains(keyword) } ?: matches.firstOrNull()
}

/** The entries at the root of [source], fetched as the browser does; both archive types of a Nowind API. */
fun archiveListing(source: DiskSource): List<RemoteEntry> =
    if (source.kind == SourceKind.NowindApi) {
        ArchiveType.entries.flatMap { type ->
            val url = nowindApiListUrl(source.url, MsxFilter.All, type)
            parseNowindApiListing(fetchText(url).text, url, type == ArchiveType.Roms)
        }
    } else {
        fetchText(source.url).let { parseHtmlListing(it.text, it.url) }
    }

/** The best entry for [keyword] that can be hosted: a disk image, or a ROM that can be started. */
fun List<RemoteEntry>.findInArchive(keyword: String): RemoteEntry? =
    filter { it.isDiskImage || (it.rom && it.startable) }.bestMatch(keyword) { it.name }
