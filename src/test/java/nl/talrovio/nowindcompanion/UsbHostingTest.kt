package nl.talrovio.nowindcompanion

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Hosting to the MSX over USB (FTDIClient), with the MSX and its interface played by MsxPlayer. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingUsbManager::class])
class UsbHostingTest {
    private val app = ApplicationProvider.getApplicationContext<NowindApp>()
    private val msx = MsxPlayer(app)
    private val image = Random(3).nextBytes(4 * 512)

    /** Echoes the markers of [count] fast blocks of 128 bytes and returns their data as read. */
    private fun readBlocks(count: Int): List<Int> {
        val blocks = List(count) { msx.receive(130) }
        blocks.forEach { assertEquals(it.first(), it.last()) }
        msx.send(*blocks.map { it.first() }.toIntArray())
        // Blocks come last first, each reversed.
        return blocks.flatMap { it.subList(1, 129) }.reversed()
    }

    private fun sector(n: Int) = image.copyOfRange(n * 512, n * 512 + 512).map { it.toInt() and 0xFF }

    @Test
    fun connectionStatesFollowTheInterface() {
        eventually { app.state.connection.value == ConnectionState.NoUsbHost }
        msx.enableUsbHost()
        eventually { app.state.connection.value == ConnectionState.Searching }
        app.firmware.checkVersion()
        eventually { app.firmware.status.value is FirmwareStatus.Failed }
        msx.plugIn()
        assertEquals(DeviceInfo(DetectedNowindVersion.V2, "NW123", "Nowind Interface V2"), app.state.deviceInfo.value)
        msx.command(NowindCommand.DRIVES)
        assertEquals(msx.answer(NUMBER_OF_DRIVES), msx.receive(4))
        assertEquals(1L, app.state.commands.value)
        msx.unplug()
        eventually { app.state.connection.value == ConnectionState.Searching }
        assertEquals(DeviceInfo(), app.state.deviceInfo.value)
    }

    @Test
    fun changeImageHostsAndSectorsAreReadAndWritten() {
        val (folder, tree) = testTree()
        File(folder, "disks").mkdir()
        File(folder, "disks/game.dsk").writeBytes(image)
        app.storage.grant(tree)
        eventually { app.library.files.value.isNotEmpty() }
        msx.plugIn()
        msx.command(NowindCommand.CHANGEIMAGE)
        msx.send("\"game /DOS2\"")
        eventually { app.state.hostedDisk.value == "game.dsk" }

        // Sector 1 to 0xC000: four fast blocks that end at 0xC200.
        msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = 1, hl = 0xC000)
        assertEquals(msx.answer(BlockRead.FASTTRANSFER.value, 0x00, 0xC2, 4), msx.receive(7))
        assertEquals(sector(1), readBlocks(4))
        assertEquals(msx.answer(BlockRead.EXIT.value), msx.receive(4))
        assertEquals(1, app.state.readStats.value.count)
        assertTrue(app.state.recentReads.activeSpeed() != null)

        // Sector 2 from 0xC000, with the carry flag set: asked for in chunks of 240 bytes.
        val written = List(512) { (it * 7) and 0xFF }
        msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = 2, hl = 0xC000, f = 1)
        for (chunk in written.chunked(WRITE_CHUNK_SIZE).withIndex()) {
            val address = 0xC000 + chunk.index * WRITE_CHUNK_SIZE
            val size = chunk.value.size
            assertEquals(msx.answer(BlockWrite.DATA_AHEAD.value, address and 0xFF, address shr 8, size, 0, 0xAA), msx.receive(9))
            msx.send(0xAA, *chunk.value.toIntArray(), 0xAA)
        }
        assertEquals(msx.answer(BlockWrite.DONE.value), msx.receive(4))
        // The library writes the image back to its file a second later.
        eventually { File(folder, "disks/game.dsk").readBytes().drop(1024).take(512).map { it.toInt() and 0xFF } == written }
        assertEquals(1, app.state.writeStats.value.count)
    }

    @Test
    fun failedBlocksAreSentAgainAndSkipDiskLastsOneBoot() {
        msx.plugIn()
        app.client.insertDisk(image, null)
        app.state.skipDisk.value = SkipDisk.NextBoot
        msx.command(NowindCommand.INIHRD)
        eventually { app.state.skipDisk.value == SkipDisk.ThisBoot }
        msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = 0, hl = 0xC000)
        assertEquals(msx.answer(BlockRead.ERROR.value, 2), msx.receive(5))
        msx.command(NowindCommand.INIHRD)
        eventually { app.state.skipDisk.value == SkipDisk.Off }

        // A wrong echo: that block comes again with its own header, after the others.
        msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = 3, hl = 0xC000)
        msx.receive(7)
        val blocks = List(4) { msx.receive(130) }
        msx.send(blocks[0].first() xor 0xFF, blocks[1].first(), blocks[2].first(), blocks[3].first())
        assertEquals(msx.answer(BlockRead.FASTTRANSFER.value, 0x00, 0xC2, 1) + blocks[0], msx.receive(137))
        msx.send(blocks[0].first())
        assertEquals(msx.answer(BlockRead.EXIT.value), msx.receive(4))
        assertEquals(sector(3), blocks.flatMap { it.subList(1, 129) }.reversed())

        // No echo at all: the command is given up after the timeout, and serving goes on.
        msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = 0, hl = 0xC000)
        msx.receive(7 + 4 * 130)
        Thread.sleep(2500)
        msx.command(NowindCommand.GETDOSVERSION, a = MsxVersion.One.value)
        assertEquals(msx.answer(1), msx.receive(4))
    }

    @Test
    fun textOutputAndNowDeviceFiles() {
        val folder = grantTestFolder(app)
        File(folder, "now").mkdir()
        File(folder, "now/HELLO.TXT").writeText("HELLO")
        runBlocking { app.settings.setDebugEnabled(true) }
        msx.plugIn()
        eventually { Debug.enabled }
        for (char in "Hi!\r\n") msx.command(NowindCommand.STDOUT, a = char.code)
        eventually { "Hi!" in app.state.messages.snapshot() }

        // Open HELLO.TXT for input with its FCB at 0x9000: the mode block, then the file and EOF.
        msx.command(NowindCommand.DEVICEOPEN, de = 0x0001, hl = 0x9000)
        msx.send(*"HELLO   TXT".map { it.code }.toIntArray())
        val expected = msx.answer(0, 0x00, 0x90, 9 + 6, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0) + "HELLO".map { it.code } + 0x1A
        assertEquals(expected, msx.receive(expected.size))
        msx.command(NowindCommand.DEVICECLOSE, hl = 0x9000)
    }

    @Test
    fun firmwareCheckAndVerifyRunOverTheFlashLink() {
        val flash = ByteArray(0x80000) { 0xFF.toByte() }
        "AB".toByteArray().copyInto(flash)
        "Nowind Interface v4.1 Nowind Flash Writer v1.0".toByteArray().copyInto(flash, 0x14100)
        msx.plugIn()
        val playing = AtomicBoolean(true)
        // The flash writer: 0xEE 0xBB 0x55 command [offset, bank]; blocks of 128 bytes; ack 0xAA 0x55 and a byte.
        val writer = thread {
            while (playing.get()) {
                if (!msx.pending()) {
                    Thread.sleep(1)
                    continue
                }
                val command = msx.receive(4)
                assertEquals(listOf(0xEE, 0xBB, 0x55), command.take(3))
                when (command[3]) {
                    0xA6 -> msx.send(0xAA, 0x55, 0x20, 0xAC)
                    0xA4 -> msx.send(0xAA, 0x55, 0)
                    0xA3 -> {
                        val (low, high, bank) = msx.receive(3)
                        msx.receive(128).map { it.toByte() }.toByteArray().copyInto(flash, bank * 0x4000 + low + (high shl 8))
                        msx.send(0xAA, 0x55, 0)
                    }
                    else -> {
                        val (low, high, bank) = msx.receive(3)
                        val offset = bank * 0x4000 + low + (high shl 8) - 0x4000
                        msx.send(*flash.copyOfRange(offset, offset + 128).map { it.toInt() and 0xFF }.toIntArray(), 0xAA, 0x55, 0)
                    }
                }
            }
        }
        app.firmware.checkVersion()
        eventually { app.firmware.status.value is FirmwareStatus.Report }
        val report = (app.firmware.status.value as FirmwareStatus.Report).items
        assertTrue(report.containsAll(listOf(
            "Interface" to "V2 (Sunrise)", "Firmware" to "Nowind Interface v4.1",
            "Flash writer" to "Nowind Flash Writer v1.0", "USB serial number" to "NW123",
        )))

        val rom = File.createTempFile("nowind", ".rom").apply { writeBytes(flash.copyOf(1024)) }
        app.firmware.pickLocalFile(Uri.fromFile(rom))
        eventually { app.firmware.useLocalFile.value }
        app.firmware.verify()
        eventually { app.firmware.status.value is FirmwareStatus.Done }
        assertEquals(FirmwareStatus.Done("The interface already has this firmware."), app.firmware.status.value)

        // Update writes another firmware and verifies it; Backup saves the whole flash rom.
        val update = ByteArray(1000) { (it % 251).toByte() }.also { "AB".toByteArray().copyInto(it) }
        rom.writeBytes(update)
        app.firmware.pickLocalFile(Uri.fromFile(rom))
        eventually { app.firmware.localFile.value?.data?.contentEquals(update) == true }
        app.firmware.update()
        eventually(30_000) { app.firmware.status.value is FirmwareStatus.Done }
        assertTrue(flash.copyOf(1000).contentEquals(update))
        // A local file has no link to record.
        assertEquals(listOf("Name", "Erase", "Written at"), app.firmware.cache.value.written?.map { it.first })
        val folder = grantTestFolder(app)
        app.firmware.backup()
        eventually(60_000) { app.firmware.status.value.let { it is FirmwareStatus.Done && "firmware/" in it.message } }
        assertTrue(File(folder, "firmware").listFiles()!!.single().readBytes().contentEquals(flash))
        playing.set(false)
        writer.join()
    }
}
