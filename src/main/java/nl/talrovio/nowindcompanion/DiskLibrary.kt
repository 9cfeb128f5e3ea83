package nl.talrovio.nowindcompanion

import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A file in the library; [imageSize] is the disk image size inside a zip, when read. */
data class LibraryFile(val name: String, val size: Long, val document: DocumentFile, val imageSize: Long?)

/** Size text; for a zip also the disk image size when known */
fun LibraryFile.sizeText(): String = if (!name.endsWith(".zip", ignoreCase = true)) formatSize(size) else {
    // Without a known imageSize, only the zip size is shown.
    imageSize?.let { "${formatSize(imageSize)} dsk  \u00b7  ${formatSize(size)} zip" } ?: "${formatSize(size)} zip"
}

class DiskLibrary(
    private val storage: StorageFolder,
    private val scope: CoroutineScope,
    private val client: FTDIClient,
    private val state: HostState,
    /** Persists the hosted disk and the per image settings. */
    private val settings: SettingsRepository,
    /** Loads the ROM loader, for hosting ROMs through the loader disk. */
    private val romLoader: () -> ByteArray,
) {
    /**
     * Guards `queue` together with publishing it, so `pending` always matches the queue.
     */
    private val lock = Any()
    private val queue = DownloadQueue()

    /** Wakes up the download worker whenever work is queued. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Hosted images the MSX wrote to through DSKIO, written back to their
     * file a second later.
     */
    private val saves = Channel<Pair<DocumentFile, ByteArray>>(Channel.CONFLATED)

    private val _pending = MutableStateFlow<List<DownloadRequest>>(emptyList())
    val pending: StateFlow<List<DownloadRequest>> = _pending

    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    val progress: StateFlow<DownloadProgress?> = _progress

    private val _files = MutableStateFlow<List<LibraryFile>>(emptyList())
    val files: StateFlow<List<LibraryFile>> = _files

    /** One-off messages for the screen, e.g. a failed download. */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events

    /** The URL of the running download to cancel, checked inside the copy loop. */
    @Volatile
    private var cancelUrl: String? = null

    /**
     * The two places downloads land: ROMs go to [romDir], everything else
     * to [dir]. `null` until the storage folder is chosen.
     */
    @Volatile private var dir: DocumentFile? = null
    @Volatile private var romDir: DocumentFile? = null

    /** Disk image size per zip name, with the zip size it was read at. */
    private val imageSizes = mutableMapOf<String, Pair<Long, Long?>>()

    init {
        scope.launch(Dispatchers.IO) { worker() }
        scope.launch(Dispatchers.IO) { saver() }
    }

    /**
     * Sets the downloads folder and the ROM folder, rescans the files and
     * wakes the download worker.
     */
    fun setFolder(folder: DocumentFile?, roms: DocumentFile? = null) {
        dir = folder
        romDir = roms
        refreshFiles()
        // Without a downloads folder, the worker is not woken and `download` would fail.
        if (folder != null) wake.trySend(Unit)
    }

    /** Where a file called [name] lives: ROMs in [romDir], the rest in [dir]. */
    private fun dirFor(name: String): DocumentFile? =
        if (hasRomExtension(name)) romDir else dir

    /** The library file with this exact name, if it is there and not empty. */
    private fun find(name: String): DocumentFile? =
        dirFor(name)?.findFile(name)?.takeIf { it.isFile && it.length() > 0 }

    // ---- Public commands ----

    private fun isDownloaded(entry: RemoteEntry): Boolean =
        _files.value.any { it.name == entry.fileName }

    /** Queues a download and returns immediately. Downloaded files and
     *  requests already in the queue are skipped. */
    fun enqueue(entry: RemoteEntry) {
        // The check uses the published list, so a file on disk that has not been scanned yet is
        // still queued. `download` then returns the existing file.
        if (isDownloaded(entry)) {
            _events.tryEmit("${entry.name} is already downloaded")
            return
        }
        // `enqueue` returns false for a request already queued, and then no event is sent and the
        // worker is not woken.
        val added = synchronized(lock) { queue.enqueue(entry).also { publishQueue() } }
        if (added) {
            _events.tryEmit("Queued ${entry.name}")
            wake.trySend(Unit)
        }
    }

    /** Queues a download first and hosts the image when it is done. An
     *  image that is already downloaded is hosted straight away. */
    fun downloadAndHost(entry: RemoteEntry) {
        val existing = _files.value.firstOrNull { it.name == entry.fileName }
        if (existing != null) {
            host(existing.document)
            return
        }
        synchronized(lock) {
            queue.enqueueFirst(entry)
            publishQueue()
        }
        wake.trySend(Unit)
    }

    /** Drops the request from the queue, or cancels it when it is downloading. */
    fun cancel(entry: RemoteEntry) {
        synchronized(lock) {
            queue.remove(entry.url)
            publishQueue()
        }
        // Only a download that is running needs the flag. A request still waiting is already gone
        // from the queue.
        if (_progress.value?.request?.entry?.url == entry.url) {
            cancelUrl = entry.url
        }
    }

    /** Hosts the local file as the virtual disk now attached to the MSX. */
    fun host(file: LibraryFile) = host(file.document)

    /** Hosts the library file with exactly this name, if there is one. */
    fun hostByName(name: String) {
        scope.launch(Dispatchers.IO) { find(name)?.let { host(it) } }
    }

    /**
     * Hosts the image the MSX asked for by [name] (CHANGEIMAGE): first a
     * library file with that name, with or without extension and ignoring
     * case, then the best match in the library, then the first match in
     * the archives of [sources], which is downloaded and hosted. A non-null
     * [enableDos2] is stored as the image's MSX-DOS 2 setting first.
     */
    fun hostByKeyword(name: String, sources: List<DiskSource>, enableDos2: Boolean? = null) {
        val candidates = if (name.contains('.')) {
            listOf(name)
        } else {
            // Without an extension, the bare name is tried first, then `.dsk`, `.zip` and `.rom`,
            // in that order.
            listOf(name, "$name.dsk", "$name.zip", "$name.rom")
        }
        // ROMs over 32 KB are left out of the best match.
        val keyword = imageKeyword(name)
        val library = _files.value.filter { !(hasRomExtension(it.name) && it.size > ROM_IMAGE_SIZE) }
        // The exact-name lookup uses the full list, so a ROM over 32 KB is still found when asked
        // for by its exact name. Candidates are tried in list order, ignoring case.
        val found = candidates.firstNotNullOfOrNull { n -> _files.value.firstOrNull { it.name.equals(n, true) } }
            ?: library.bestMatch(keyword) { it.name.substringBeforeLast('.') }
        if (found != null) {
            state.write("CHANGEIMAGE: '$name' found in the library: ${found.name}")
            scope.launch {
                if (enableDos2 != null) settings.setImageDos2(found.name, enableDos2)
                host(found.document)
            }
            return
        }
        // Not in the library, ask the archives.
        scope.launch(Dispatchers.IO) {
            var match: RemoteEntry? = null
            // Sources are tried in order and the first hit wins. A source that throws is logged
            // and skipped.
            for (source in sources) {
                val entry = try {
                    archiveListing(source).findInArchive(keyword)
                } catch (e: Exception) {
                    Debug.error("CHANGEIMAGE: searching ${source.label} failed: $e")
                    null
                }
                if (entry != null) {
                    match = entry
                    break
                }
            }
            if (match == null) {
                state.write("CHANGEIMAGE: '$name' is not in the library or the archive")
                _events.tryEmit("The MSX asked for $name, it is not in the library or the archive")
                return@launch
            }
            state.write("CHANGEIMAGE: '$name' found in the archive: ${match.name}")
            _events.tryEmit("The MSX asked for $name, downloading ${match.name}")
            if (enableDos2 != null) settings.setImageDos2(match.fileName, enableDos2)
            // Hosted once the download is done.
            downloadAndHost(match)
        }
    }

    private fun host(file: DocumentFile) {
        scope.launch(Dispatchers.IO) {
            val name = file.name ?: ""
            try {
                if (hasRomExtension(name)) {
                    hostRom(file, name)
                } else {
                    val image = readDiskImage(name) { storage.open(file) }
                    // Sectors the MSX writes to an image that isn't zipped
                    // are saved back to its file; changes to a zip are not.
                    val writable = !name.endsWith(".zip", ignoreCase = true)
                    // A ROM or a zip gets no save callback, so MSX writes to it stay in memory
                    // only.
                    client.insertDisk(image, if (writable) { data -> saves.trySend(file to data) } else null)
                    state.hostedDisk.value = name
                    settings.setHostedDisk(name)
                    state.write("Hosting $name (${image.size} bytes)")
                    _events.tryEmit("Hosting $name")
                }
            } catch (e: Exception) {
                Debug.error("host $name failed: $e")
                _events.tryEmit("Could not load $name: ${e.message}")
            }
        }
    }

    /** Hosts a ROM image through the loader disk. */
    private suspend fun hostRom(file: DocumentFile, name: String) {
        val rom = storage.open(file).use { romImage(it.readBytes()) }
        // The loader disk is built in memory and is never written back.
        client.insertDisk(buildLoaderDisk(rom, romLoader()), null)
        state.hostedDisk.value = name
        settings.setHostedDisk(name)
        state.write("Hosting ROM $name with the loader disk")
        _events.tryEmit("Hosting $name, reset the MSX to start it")
    }

    /** Deletes the file and refreshes the list. */
    fun delete(file: LibraryFile) {
        scope.launch(Dispatchers.IO) {
            file.document.delete()
            refreshFiles()
        }
    }

    // ---- Internals ----

    private suspend fun saver() {
        for ((file, data) in saves) {
            // The one second pause lets further DSKIO writes arrive first. The conflated channel
            // keeps only the newest pending save, so a burst of sector writes ends in one file
            // write.
            delay(1000)
            // A newer save of the same image replaces this one, a save of
            // another image is written as well.
            val next = saves.tryReceive().getOrNull()
            if (next == null || next.first.uri != file.uri) save(file, data)
            if (next != null) save(next.first, next.second)
        }
    }

    private fun save(file: DocumentFile, data: ByteArray) {
        try {
            storage.write(file) { it.write(data) }
            Debug.log("saved ${file.name} after a DSKIO write")
        } catch (e: Exception) {
            Debug.error("saving ${file.name} failed: $e")
            _events.tryEmit("Could not save ${file.name}: ${e.message}")
        }
    }

    /**
     * Returns the disk image size of [name] from the cache, or `null` if
     * unknown, keyed by zip size so a replaced file is read again.
     */
    private fun cachedImageSize(name: String, zipSize: Long): Long? = synchronized(imageSizes) {
        // A cache entry counts only while the zip size it was read at matches the current size.
        imageSizes[name]?.takeIf { it.first == zipSize }?.second
    }

    /**
     * Scans the folders for complete files and publishes the sorted list.
     * `.part` files of unfinished downloads are skipped.
     */
    private fun refreshFiles() {
        val files = listOfNotNull(dir, romDir).flatMap { folder ->
            folder.listFiles().asList().mapNotNull { f ->
                val name = f.name ?: return@mapNotNull null
                val size = f.length()
                // Empty files and unfinished `.part` downloads never appear in the library.
                if (!f.isFile || size <= 0 || name.endsWith(".part")) return@mapNotNull null
                LibraryFile(name, size, f, cachedImageSize(name, size))
            }
        }

        // Sorted ignoring case, so "b.dsk" comes after "A.dsk".
        _files.value = files.sortedBy { it.name.lowercase() }

        readImageSizes()
    }

    /** Reads the disk image size inside zips not read yet, and republishes
     *  the list when that is done. */
    private fun readImageSizes() {
        val unread = _files.value.filter {
            it.name.endsWith(".zip", ignoreCase = true) &&
                synchronized(imageSizes) { imageSizes[it.name]?.first != it.size }
        }
        if (unread.isEmpty()) return
        for (file in unread) {
            // A zip that can't be read is cached as read, without a size.
            val size = try {
                readDiskImage(file.name) { storage.open(file.document) }.size.toLong()
            } catch (e: Exception) {
                null
            }
            // The result is stored even when it is null, so an unreadable zip is not retried until
            // its size changes.
            synchronized(imageSizes) { imageSizes[file.name] = file.size to size }
        }
        _files.value = _files.value.map { it.copy(imageSize = cachedImageSize(it.name, it.size)) }
    }

    private fun publishQueue() {
        _pending.value = queue.pending
    }

    /** Drains the queue one download at a time, and waits for [wake] when
     *  it is empty. */
    private suspend fun worker() {
        while (true) {
            // The queue is published after `next()`, so the running request no longer shows as
            // pending.
            val request = synchronized(lock) { queue.next().also { publishQueue() } }
            if (request == null) {
                // `wake` is conflated, so many `trySend` calls collapse into one wake-up. The loop
                // re-checks the queue, so no queued request is missed.
                wake.receive()
                continue
            }
            try {
                val file = download(request)
                refreshFiles()

                // Remembers the source under every name the download is known by.
                val origin = sourceNameOf(request.entry.url)
                // For a disk set, `file.name` can differ from the entry's file name. `distinct()`
                // avoids storing the origin twice when the two names are equal.
                listOfNotNull(file.name, request.entry.fileName).distinct().forEach {
                    settings.setImageOrigin(it, origin)
                }

                // `host` launches its own coroutine, so the worker goes on with the next request
                // straight away.
                if (request.hostWhenDone) host(file)
                else _events.tryEmit("Downloaded ${request.entry.name}")
            } catch (_: CancelledDownload) {
                _events.tryEmit("Cancelled ${request.entry.name}")
            } catch (e: Exception) {
                Debug.error("download ${request.entry.url} failed: $e")
                _events.tryEmit("Download of ${request.entry.name} failed: ${e.message}")
            } finally {
                // Clearing `cancelUrl` here means a cancel of this download cannot stop a later
                // download of the same URL.
                _progress.value = null
                cancelUrl = null
            }
        }
    }

    /** Downloads one file into the library, returns its file. */
    private fun download(request: DownloadRequest): DocumentFile {
        val entry = request.entry
        val dir = dirFor(entry.fileName)
            ?: throw IOException("no access to the storage folder, choose it first")
        // A file that is already there is not downloaded again.
        find(entry.fileName)?.let { return it }

        // Until the whole file is down it only exists with a .part
        // extension.
        val part = dir.replaceFile("${entry.fileName}.part")
        state.write("Download: ${entry.url}")
        val connection = openHttpConnection(entry.url)
        var completed = false
        try {
            // Only 200 is accepted; any other status, including other 2xx codes, fails the
            // download.
            if (connection.responseCode != 200) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // `HttpURLConnection` reports -1 when the length is unknown, and -1 is passed on as
            // the total.
            var total = connection.contentLength.toLong()
            var disks = 1
            connection.inputStream.buffered().use { input ->
                if (entry.fromNowindApi) {
                    // A Nowind API download starts with a header line that
                    // gives its size and number of disks.
                    val header = parseNowindApiHeader(readHeaderLine(input))
                    // A header without a size also gives -1, meaning the total is unknown.
                    total = header.size ?: -1
                    disks = header.disks
                }
                storage.write(part) { output -> copyWithProgress(request, input, output, total) }
            }

            val result = if (disks > 1) {
                // A disk set comes as one file and is split into its disks.
                splitDiskSet(dir, entry, part, disks)
            } else {
                // Replaces an earlier file of the same name.
                dir.findFile(entry.fileName)?.delete()
                if (!part.renameTo(entry.fileName)) {
                    throw IOException("could not save ${entry.fileName}")
                }
                completed = true
                part
            }
            state.write("Done.")
            return result
        } finally {
            connection.disconnect()
            // `completed` is only set after a successful rename. The .part file is therefore
            // removed on an HTTP error, a cancel or any exception. In the disk-set branch it is
            // also removed after splitting, because the split disks are separate files.
            if (!completed) part.delete()
        }
    }

    /**
     * Copies [input] to [output], checks [cancelUrl] before every read and
     * publishes the progress every 32 KB.
     */
    private fun copyWithProgress(
        request: DownloadRequest,
        input: InputStream,
        output: OutputStream,
        total: Long,
    ) {
        _progress.value = DownloadProgress(request, 0L, total)
        val buffer = ByteArray(16 * 1024)
        var downloaded = 0L
        var inChunk = 0L
        while (true) {
            // A cancel is noticed before the next read, so at most one more 16 KB buffer is
            // written after it. A read that is blocked on the network is not interrupted.
            if (cancelUrl == request.entry.url) throw CancelledDownload()
            val read = input.read(buffer)
            if (read < 0) return
            output.write(buffer, 0, read)
            downloaded += read
            inChunk += read
            // With a 16 KB buffer this is usually every second read. A 100 KB download publishes
            // at 32, 64 and 96 KB. The last bytes are not published, and the progress is cleared
            // in the worker's finally block.
            if (inChunk >= 32 * 1024) {
                inChunk = 0L
                _progress.value = DownloadProgress(request, downloaded, total)
            }
        }
    }

    /** Reads one header line byte by byte, so that the data behind it
     *  stays in the stream. */
    private fun readHeaderLine(input: InputStream): String {
        val line = StringBuilder()
        // A line longer than 1024 characters is taken as a sign that the download does not start
        // with a Nowind API header.
        while (line.length < 1024) {
            val b = input.read()
            if (b < 0) throw IOException("unexpected end of download")
            if (b == '\n'.code) return line.toString()
            // Each byte becomes one character, so only single-byte header text reads correctly.
            line.append(b.toChar())
        }
        throw IOException("no Nowind API download")
    }

    private class CancelledDownload : Exception()

    /** Splits a downloaded disk set into its disk files. */
    private fun splitDiskSet(
        dir: DocumentFile,
        entry: RemoteEntry,
        part: DocumentFile,
        disks: Int,
    ): DocumentFile {
        // The disks of a set all have the same size, so the data is cut
        // in equal parts.
        val data = storage.open(part).use { it.readBytes() }
        if (data.size % disks != 0) {
            throw IOException("${entry.name}: ${data.size} bytes can not be split in $disks disks")
        }
        /**
         * For example, 1,474,560 bytes in 2 disks gives 737,280 bytes per disk. 1,000 bytes in 3
         * disks is rejected by the check above.
         */
        val chunk = data.size / disks
        val files = diskSetFileNames(entry.name, disks).mapIndexed { i, name ->
            dir.replaceFile(name).also { file ->
                storage.write(file) { it.write(data, i * chunk, chunk) }
            }
        }
        state.write("Saved $disks disks of ${entry.name}")
        /**
         * The first disk of the set is returned, so `hostWhenDone` hosts disk one.
         */
        return files.first()
    }
}
