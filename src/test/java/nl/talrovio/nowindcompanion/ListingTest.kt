package nl.talrovio.nowindcompanion

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under browsing, downloading and hosting: listings, sources, names, sizes, NOWMAP, ROM disks. */
class ListingTest {
    private val index = """
        <html><head><title>Index of /msx</title></head><body><h1>Index of /msx</h1><table>
        <tr><th><a href="?C=N;O=D">Name</a></th><th>Size</th></tr>
        <tr><td><a href="/">Parent Directory</a></td><td>-</td></tr>
        <tr><td><a href="Games/">Games/</a></td><td>2024-01-01 10:00</td><td>-</td></tr>
        <tr><td><a href="Nemesis%202.dsk">Nemesis 2.dsk</a></td><td>2024-01-01 10:00</td><td>720K</td></tr>
        <tr><td><a href="Knight+Mare.ROM">Knight+Mare.ROM</a></td><td>2024-01-01 10:00</td><td>32K</td></tr>
        <tr><td><a href="readme.txt">readme.txt</a></td><td>1K</td></tr>
        </table></body></html>
    """.trimIndent()

    @Test
    fun htmlListingKeepsFoldersAndImagesWithTheirSizes() {
        val entries = parseHtmlListing(index, "http://127.0.0.1/msx/")
        assertEquals(listOf("Games", "Nemesis 2.dsk", "Knight+Mare.ROM"), entries.map { it.name })
        assertEquals(listOf(true, false, false), entries.map { it.isDirectory })
        assertEquals(listOf("", "720K", "32K"), entries.map { it.size })
        assertEquals(listOf(false, false, true), entries.map { it.rom })
        assertEquals("Nemesis 2.dsk", entries[1].fileName)
    }

    @Test
    fun sourcesAreClassifiedByWhatTheyServe() {
        val api = classifySource("Nemesis\t737280\nKnightmare\t32768\n", "http://127.0.0.1/")
        assertEquals(Detection(SourceKind.NowindApi, 2, "http://127.0.0.1/"), api)
        assertEquals(0, classifySource("No files found\n", "http://127.0.0.1/").entries)
        assertEquals(SourceKind.DirectoryListing, classifySource(index, "http://127.0.0.1/msx/").kind)
        val page = classifySource("<html><h2>Games</h2><a href=\"a.zip\">A</a></html>", "http://127.0.0.1/p.html")
        assertEquals(Detection(SourceKind.WebPage, 1, "http://127.0.0.1/p.html"), page)
        assertThrows(java.io.IOException::class.java) { classifySource("plain text", "http://127.0.0.1/") }
    }

    @Test
    fun nowindApiListingLinksEachFileByItsPosition() {
        val url = nowindApiListUrl("http://127.0.0.1/", MsxFilter.Msx2, ArchiveType.Roms)
        assertEquals("http://127.0.0.1/?type=ROM&msx=2", url)
        val entries = parseNowindApiListing("Knightmare\t32768\nbroken line\nAleste\t131072\n", url, rom = true)
        assertEquals(listOf("$url&download=0", "$url&download=2"), entries.map { it.url })
        assertEquals(listOf("Knightmare.rom", "Aleste.rom"), entries.map { it.fileName })
        assertEquals(listOf(true, false), entries.map { it.startable })
    }

    @Test
    fun sizesNamesAndUrlParts() {
        Locale.setDefault(Locale.US)
        assertEquals("720.0 KB", formatSize(737_280))
        assertEquals("1.5 MB", formatSize(1_572_864))
        assertEquals("a_b_c_.dsk", safeFileName("a/b:c?.dsk"))
        assertEquals("Nemesis+2 (1987)", decodeUrlPart("Nemesis+2%20(1987)"))
        assertEquals(
            listOf("Snatcher (Disk 1 of 2).dsk", "Snatcher (Disk 2 of 2).dsk"),
            diskSetFileNames("Snatcher (disk 1 of 3)", 2),
        )
        assertEquals("GAME (Disk 1 of 1).dsk", diskSetFileNames("GAME", 1).single())
        assertEquals(NowindApiHeader(1_474_560, 2), parseNowindApiHeader("size:1474560,disks:2"))
    }

    @Test
    fun sourcesSurviveTheirEncoding() {
        val sources = listOf(
            DiskSource("http://127.0.0.1/msx/", SourceKind.DirectoryListing, enabled = false),
            DiskSource("http://127.0.0.1/", SourceKind.NowindApi),
        )
        assertEquals(sources, decodeSources(encodeSources(sources) + "\nnot a source"))
        assertEquals("https://api.example", defaultSource("example").url)
    }

    @Test
    fun nowMapShowsTheDrivesOrTheUsage() {
        assertEquals(
            "Nowind Map v1.2\r\nDrive A\r\nDrive B, driveId 0 (GAME.dsk)\r\n\r\n",
            nowMap(" /l ", 1, "GAME.dsk"),
        )
        assertTrue(nowMap("0", 0, null).startsWith("error: no 2 arguments found"))
        assertTrue(nowMap("0  1", 0, null).startsWith("error: drive is not a hdd!"))
        assertTrue(nowMap("5 1", 0, null).startsWith("error: drive_id invalid!"))
    }

    @Test
    fun imageRequestsFindTheirImage() {
        assertEquals(ImageRequest("nemesis 2", false), parseImageRequest("\"nemesis 2 /dos1\""))
        assertEquals(ImageRequest("", true), parseImageRequest(" /DOS2"))
        assertEquals("nemesis 2", imageKeyword("Nemesis_2.DSK"))
        val names = listOf("Nemesis 1 (1992).dsk", "Nemesis 2 (1987).zip", "Nemesis 3.dsk")
        assertEquals("Nemesis 2 (1987).zip", names.bestMatch(imageKeyword("nemesis 2.dsk")) { it })
        assertNull(names.bestMatch(imageKeyword("salamander")) { it })
        val archive = listOf(
            RemoteEntry("Nemesis 2", "u0", false, fromNowindApi = true, rom = true, bytes = 131_072),
            RemoteEntry("Nemesis 2 (alt)", "u1", false, fromNowindApi = true),
        )
        assertEquals("u1", archive.findInArchive("nemesis 2")?.url)
    }

    @Test
    fun aRomIsStartedFromAFat12LoaderDisk() {
        val rom = ByteArray(16_384).also { it[0] = 'A'.code.toByte(); it[1] = 'B'.code.toByte(); it[3] = 0x40 }
        val image = romImage(rom)
        assertTrue(image.copyOfRange(0x4000, 0x8000).contentEquals(rom))
        val disk = buildLoaderDisk(image, byteArrayOf(0xC9.toByte()))
        assertEquals(737_280, disk.size)
        val names = (0 until 3).map { String(disk, 7 * 512 + 32 * it, 11, Charsets.US_ASCII) }
        assertEquals(listOf("AUTOEXECBAS", "LOADER  BIN", "GAME       "), names)
        // LOADER.BIN's BLOAD header: FEh, loaded at 0xC400, ending there (one byte) and run from there.
        val loader = 512 * (14 + 2 * (disk[7 * 512 + 32 + 26].toInt() - 2))
        assertEquals(listOf(0xFE, 0x00, 0xC4, 0x00, 0xC4, 0x00, 0xC4, 0xC9), (loader until loader + 8).map { disk[it].toInt() and 0xFF })
        assertThrows(UnsupportedRomException::class.java) { romImage(ByteArray(65_536)) }
        assertThrows(UnsupportedRomException::class.java) { romImage(ByteArray(16_384)) }
    }
}
