package nl.talrovio.nowindcompanion

import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.PipedOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** Keeps the connection the app opens last, so that the test can play the device on it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        @Volatile
        var opened: UsbDeviceConnection? = null
    }
}

/**
 * The MSX with its Nowind interface (an FTDI chip), played through Robolectric's USB shadows:
 * the IN endpoint's packets hold FTDI's two status bytes and one data byte each.
 */
class MsxPlayer(private val app: NowindApp) {
    private val usbManager = app.getSystemService(UsbManager::class.java)
    private lateinit var connection: ShadowUsbDeviceConnection

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "Nowind", "Nowind Interface V2", "6.00",
        arrayOf(UsbConfiguration(1, null, 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF).apply {
                setEndpoints(arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 3, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                ))
            }))
        }),
        "NW123", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "NW123"
    })

    fun enableUsbHost() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)

    /** Attaches the interface and waits until the app hosts it. */
    fun plugIn() {
        enableUsbHost()
        RecordingUsbManager.opened = null
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        eventually { app.state.connection.value == ConnectionState.Hosting }
        connection = shadowOf(RecordingUsbManager.opened!!)
    }

    fun unplug() = shadowOf(usbManager).removeUsbDevice(device)

    /** Sends [bytes] to the host. */
    fun send(vararg bytes: Int) {
        bytes.flatMap { listOf(0x01, 0x60, it) }.chunked(999).forEach { packets ->
            connection.writeIncomingData(ByteArray(packets.size) { packets[it].toByte() })
        }
        // The shadow's pipe wakes a waiting reader only once a second, unless it is flushed.
        val listener = ReflectionHelpers.getField<Any>(connection, "dataListener")
        ReflectionHelpers.getField<PipedOutputStream>(ReflectionHelpers.getField(listener, "this\$0"), "incomingDataPipedOutputStream").flush()
    }

    fun send(text: String) = send(*(text.map { it.code } + 0).toIntArray())

    /** A command frame: header, C, B, E, D, L, H, F, A, command. */
    fun command(cmd: NowindCommand, bc: Int = 0, de: Int = 0, hl: Int = 0, f: Int = 0, a: Int = 0) =
        send(0xAF, 0x05, bc and 0xFF, bc shr 8, de and 0xFF, de shr 8, hl and 0xFF, hl shr 8, f, a, cmd.value)

    /** The next [n] bytes from the host; fails after 5 s without one. */
    fun receive(n: Int): List<Int> {
        val input = connection.outgoingDataStream
        val end = System.currentTimeMillis() + 5000
        return List(n) {
            while (input.available() == 0) {
                check(System.currentTimeMillis() < end) { "the host sent nothing" }
                Thread.sleep(1)
            }
            input.read()
        }
    }

    /** Whether the host has sent bytes that were not received yet. */
    fun pending() = connection.outgoingDataStream.available() > 0

    /** An answer: the response header and then [bytes]. */
    fun answer(vararg bytes: Int) = listOf(0xFF, 0xAF, 0x05) + bytes.toList()
}
