package nl.talrovio.nowindcompanion

import java.io.IOException
import java.net.URLDecoder
import org.jsoup.Jsoup

private val NOWIND_LINE = Regex("""[^\t]+\t\d+|No files found.*""")

/** Default entry: a bare "name" means the matching api subdomain; blank means a disabled placeholder slot. */
fun defaultSource(name: String, kind: SourceKind = SourceKind.NowindApi, enabled: Boolean = true): DiskSource {
    return DiskSource(if (name.isBlank()) "" else expandSourceName(name), kind, enabled and name.isNotBlank(), true)
}

/** Display form of a source url, without its scheme. */
fun shortUrl(url: String): String {
    return decodeUrlPart(url.substringAfter("://").removePrefix("").trimEnd(*charArrayOf()))
}

fun decodeUrlPart(value: String): String {
    return try {
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        value
    }
}

/** One source per line: enabled flag, kind and url, tab separated. */
fun encodeSources(sources: List<DiskSource>): String =
    sources.joinToString("\n") { "${if (it.enabled) 1 else 0}\t${it.kind.name}\t${it.url}" }

/** Reverse of [encodeSources]; lines that don't parse are skipped. */
fun decodeSources(text: String?): List<DiskSource> =
    (text ?: "").lines().mapNotNull { line ->
        val parts = line.split('\t')
        if (parts.size != 3) return@mapNotNull null
        val kind = SourceKind.values().firstOrNull { it.name == parts[1] } ?: return@mapNotNull null
        DiskSource(parts[2], kind, parts[0] == "1")
    }

/** Adds https:// when the input has no scheme. */
fun normalizeSourceUrl(input: String): String {
    val trimmed = input.trim()
    if (trimmed.contains("://")) return trimmed
    return "https://$trimmed"
}

fun expandSourceName(input: String): String {
    val trimmed = input.trim()
    if (!trimmed.contains('.') && !trimmed.contains("://")) {
        return "https://api." + trimmed + ""
    }
    return normalizeSourceUrl(trimmed)
}

/** Decides from the fetched body whether a source is a Nowind API, a directory listing or a plain web page. */
fun classifySource(body: String, url: String): Detection {
    val lines = body.lineSequence().filter { it.isNotBlank() }.take(5).toList()
    if (lines.isNotEmpty() && lines.all { NOWIND_LINE.matches(it) }) {
        return Detection(SourceKind.NowindApi, parseNowindApiListing(body, url).size, url)
    }
    if (!body.contains('<')) throw IOException("not a web page or Nowind API")
    val document = Jsoup.parse(body)
    val heading = document.title() + " " + document.select("h1, h2").text()
    val entries = parseHtmlListing(body, url)
    val isListing = heading.contains("Index of", ignoreCase = true) || entries.any { it.isDirectory }
    return Detection(if (isListing) SourceKind.DirectoryListing else SourceKind.WebPage, entries.size, url)
}

fun detectSource(url: String): Detection {
    val fetched = fetchText(url)
    return classifySource(fetched.text, fetched.url)
}

/** A fetched page: its text and the final url it came from. */
data class Fetched(val text: String, val url: String)

/** Reads the whole response as UTF-8 text, together with the final (possibly redirected) url. */
fun fetchText(url: String): Fetched {
    val connection = openHttpConnection(url)
    try {
        val responseCode = connection.responseCode
        if (responseCode != 200) {
            throw IOException("HTTP $responseCode${if (responseCode == 403) " (the site refuses this app)" else ""}")
        }
        val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return Fetched(text, connection.url.toString())
    } finally {
        connection.disconnect()
    }
}
