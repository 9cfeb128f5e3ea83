@file:JvmName("BrowseViewModelKt")

package nl.talrovio.nowindcompanion.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.talrovio.nowindcompanion.ArchiveType
import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.MsxFilter
import nl.talrovio.nowindcompanion.RemoteEntry
import nl.talrovio.nowindcompanion.SourceKind
import nl.talrovio.nowindcompanion.decodeUrlPart
import nl.talrovio.nowindcompanion.fetchText
import nl.talrovio.nowindcompanion.nowindApiListUrl
import nl.talrovio.nowindcompanion.parseHtmlListing
import nl.talrovio.nowindcompanion.parseNowindApiListing

/**
 * Drives the browser: keeps a stack of directory URLs, loads listings asynchronously, and
 * exposes the current one. The filter is reset on every navigation; listings are cached per
 * request URL so going back and forward is instant.
 */
class BrowseViewModel : ViewModel() {
    private val _source = MutableStateFlow<DiskSource?>(null)
    val source: StateFlow<DiskSource?> = _source

    private val _stack = MutableStateFlow<List<String>>(emptyList())
    val stack: StateFlow<List<String>> = _stack

    private val _msxFilter = MutableStateFlow(MsxFilter.All)
    val msxFilter: StateFlow<MsxFilter> = _msxFilter

    private val _archiveType = MutableStateFlow(ArchiveType.Disks)
    val archiveType: StateFlow<ArchiveType> = _archiveType

    private val _listing = MutableStateFlow<ListingState>(ListingState.Loaded(emptyList()))
    val listing: StateFlow<ListingState> = _listing

    private val _filter = MutableStateFlow("")
    val filter: StateFlow<String> = _filter

    private val cache = LinkedHashMap<String, List<RemoteEntry>>()
    private var loadJob: Job? = null

    /**
     * Keep the user on their remembered source while it still exists. When its kind has
     * changed, it is selected again so the listing reloads; when it is gone, the first source
     * is selected.
     */
    fun setSources(sources: List<DiskSource>) {
        val prior = _source.value
        val retained = sources.find { it.url == prior?.url }
        // Same URL and same kind keeps the current stack and listing. A changed kind or a missing
        // source falls through to a fresh select, which resets the stack.
        if (retained != null && retained.kind == prior?.kind) return
        select(retained ?: sources.firstOrNull())
    }

    fun select(source: DiskSource?) {
        _source.value = source
        _stack.value = source?.let { listOf(it.url) } ?: emptyList()
        _filter.value = ""
        load()
    }

    fun setMsxFilter(value: MsxFilter) {
        _msxFilter.value = value
        _filter.value = ""
        load()
    }

    fun setArchiveType(value: ArchiveType) {
        _archiveType.value = value
        _filter.value = ""
        load()
    }

    fun open(entry: RemoteEntry) {
        if (!entry.isDirectory) return
        _stack.value = _stack.value + entry.url
        _filter.value = ""
        load()
    }

    /** Returns false when already at the root. */
    fun up(): Boolean {
        // The bottom of the stack is the source URL itself, so a size of 1 is the root.
        if (_stack.value.size <= 1) return false
        _stack.value = _stack.value.dropLast(1)
        _filter.value = ""
        load()
        return true
    }

    fun setFilter(text: String) {
        // No reload here, because the text filter is not part of the request URL.
        _filter.value = text
    }

    /**
     * Drops the cached listing for the current request URL and reloads it. Navigation otherwise
     * serves listings from the session cache.
     */
    fun retry() {
        val url = requestUrl()
        if (url != null) cache.remove(url)
        load()
    }

    /** The URL the current listing is requested from, or null when nothing is selected. */
    private fun requestUrl(): String? {
        val source = _source.value ?: return null
        // API listings are requested by MSX filter and archive type rather than by the stack. The
        // cache key therefore changes with those settings.
        return if (source.kind == SourceKind.NowindApi) {
            nowindApiListUrl(source.url, _msxFilter.value, _archiveType.value)
        } else {
            _stack.value.lastOrNull()
        }
    }

    private fun load() {
        // Cancel any load still running so a slow earlier request can never replace the listing
        // for the current URL.
        loadJob?.cancel()
        val source = _source.value
        val url = requestUrl()
        if (source == null || url == null) {
            // No source gives an empty listing rather than an error.
            _listing.value = ListingState.Loaded(emptyList())
            return
        }
        cache[url]?.let {
            _listing.value = ListingState.Loaded(it)
            return
        }
        _listing.value = ListingState.Loading
        loadJob = viewModelScope.launch {
            val result = try {
                val listing = withContext(Dispatchers.IO) {
                    val page = fetchText(url)
                    if (source.kind == SourceKind.NowindApi) {
                        parseNowindApiListing(
                            page.text,
                            url,
                            _archiveType.value == ArchiveType.Roms,
                        )
                    } else {
                        parseHtmlListing(page.text, page.url)
                    }
                }
                // Directories first, then by name ignoring case.
                val sorted = listing.sortedWith(
                    compareByDescending<RemoteEntry> { it.isDirectory }.thenBy { it.name.lowercase() },
                )
                // Only successful listings are cached. Errors are never stored, so the next load
                // fetches again. Entries are never evicted during the session.
                cache[url] = sorted
                ListingState.Loaded(sorted)
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer navigation ends quietly, instead of
                // becoming an Error that overwrites the newer listing.
                throw e
            } catch (e: Exception) {
                ListingState.Error(e.message ?: e.toString())
            }
            _listing.value = result
        }
    }
}

/** The segments of [url] below [sourceUrl], each percent-decoded, for breadcrumbs. */
fun pathSegments(
    sourceUrl: String,
    url: String,
): List<String> = url.removePrefix(sourceUrl)
    .split('/')
    .filter { it.isNotEmpty() }
    .map { decodeUrlPart(it) }
