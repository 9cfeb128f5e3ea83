package nl.talrovio.nowindcompanion

import java.net.HttpURLConnection
import java.net.URL
import org.jsoup.Jsoup

// User agent sent with every HTTP request.
private const val USER_AGENT = "Mozilla/5.0 (Linux; Android) NowindCompanion"

// Matches the size column of an HTML listing row.
private val SIZE = Regex("""\d+(\.\d+)?\s*([KMGTkmgt]i?B?|bytes)?""")

// Splits a multi-disk entry name into its base name and the separator before the disk number.
private val DISK_OF = Regex("""(.*?)(\s*)\(Disk \d+ of \d+\)""", RegexOption.IGNORE_CASE)

fun hasDiskExtension(name: String) = name.endsWith(".zip", true) || name.endsWith(".dsk", true)
fun hasRomExtension(name: String) = name.endsWith(".rom", true)

fun safeFileName(name: String) = name.replace(Regex("""[\\/:*?"<>|]"""), "_")

fun openHttpConnection(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        setRequestProperty("User-Agent", USER_AGENT)
        connectTimeout = 15000
        readTimeout = 30000
    }

// Parses the links of an HTML directory listing into entries.
fun parseHtmlListing(html: String, baseUrl: String): List<RemoteEntry> {
    val doc = Jsoup.parse(html, baseUrl)
    // The listing's own directory, used to tell links to its subdirectories apart.
    val listingPrefix = baseUrl.substringBefore('?').let { path ->
        if (path.endsWith("/")) path else path.substringBeforeLast('/') + "/"
    }
    val seen = LinkedHashSet<String>()
    return doc.select("a[href]").mapNotNull { anchor ->
        val href = anchor.attr("href")
        if (href.startsWith("#") || href.startsWith("?") || href.startsWith("mailto:")) return@mapNotNull null
        val absolute = anchor.absUrl("href").substringBefore('#')
        val path = absolute.substringBefore('?')
        val isDir = path.endsWith("/") && path.startsWith(listingPrefix) && path.length > listingPrefix.length
        if (!isDir && !hasDiskExtension(path) && !hasRomExtension(path)) return@mapNotNull null
        if (!seen.add(absolute)) return@mapNotNull null
        val name = decodeUrlPart(path.trimEnd('/').substringAfterLast('/'))
        val size = if (isDir) "" else anchor.closest("tr")?.select("td")
            ?.map { it.text().trim() }
            ?.firstOrNull { SIZE.matches(it) } ?: ""
        RemoteEntry(name, absolute, isDir, size, rom = !isDir && hasRomExtension(path))
    }
}

// Parses the directory API output: one <filename>TAB<size> line per file.
// A single "No files found" line means an empty listing.
fun parseNowindApiListing(text: String, listUrl: String, rom: Boolean = false): List<RemoteEntry> {
    val body = text.lines().filter { it.isNotBlank() }
    if (body.size == 1 && body[0].startsWith("No files found"))
        return emptyList()
    return body.withIndex().mapNotNull { (index, line) ->
        val name = line.substringBefore('\t').trim()
        // Lines without a numeric size are skipped.
        val sizeBytes = line.substringAfter('\t', "").trim().toLongOrNull()
            ?: return@mapNotNull null
        // The download URL refers to the file by its position in the listing.
        RemoteEntry(name, "$listUrl&download=$index", false, formatSize(sizeBytes), fromNowindApi = true,
            rom = rom, bytes = sizeBytes)
    }
}

// Builds the directory API URL for an archive type and filter.
fun nowindApiListUrl(baseUrl: String, filter: MsxFilter, type: ArchiveType = ArchiveType.Disks) =
    "$baseUrl?type=${type.param}${filter.param?.let { "&msx=" + it } ?: ""}"

fun formatSize(bytes: Long): String =
    if (bytes >= 1_048_576) "%.1f MB".format(bytes / 1_048_576.0)
    else "%.1f KB".format(bytes / 1024.0)

fun parseNowindApiHeader(line: String): NowindApiHeader {
    val sizeBytes = Regex("""(?:^|,)size:(\d+)""").find(line)?.groupValues?.get(1)?.toLongOrNull()
    val disks = Regex("""(?:^|,)disks:(\d+)""").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 1
    return NowindApiHeader(sizeBytes, disks.coerceAtLeast(1))
}

// The file names of the disk set a multi-disk game entry resolves to, one per disk.
fun diskSetFileNames(entryName: String, disks: Int): List<String> {
    val diskOf = DISK_OF.find(entryName)
    val base = diskOf?.groupValues?.get(1) ?: entryName
    val space = diskOf?.groupValues?.get(2) ?: " "
    return (1..disks).map { safeFileName(base + space + "(Disk " + it + " of " + disks + ").dsk") }
}
