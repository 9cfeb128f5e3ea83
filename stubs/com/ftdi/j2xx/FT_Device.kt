// A stand-in for FTDI's D2XX library for Android (com.ftdi.j2xx), which no package registry serves.
// Written from the app's calls, with only the members the app uses; the work is done over
// Android's own USB host API (android.hardware.usb).
package com.ftdi.j2xx

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

private const val CHUNK_SIZE = 1024
private const val WRITE_TIMEOUT_MS = 3000

/**
 * An opened FTDI device: writes go out as bulk transfers, reads come from a buffer that a thread
 * fills through a UsbRequest on the bulk IN endpoint.
 */
class FT_Device private constructor(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
    private val request: UsbRequest,
) {
    private val received = LinkedBlockingQueue<Byte>()

    @Volatile
    private var open = true

    val deviceInfo = D2xxManager.FtDeviceInfoListNode(device.serialNumber ?: "", device.productName ?: "")

    /** False once closed or unplugged. */
    val isOpen: Boolean get() = open && usbManager.deviceList.containsKey(device.deviceName)

    init {
        thread(isDaemon = true, name = "D2XX read") { readPackets() }
    }

    private fun readPackets() {
        // One packet a request: an FTDI chip starts every packet with two modem status bytes.
        val packet = ByteBuffer.allocate(input.maxPacketSize)
        try {
            while (open) {
                packet.clear()
                if (!request.queue(packet) || connection.requestWait() !== request) break
                for (i in 2 until packet.position()) received.add(packet.get(i))
            }
        } catch (_: Exception) {
            // the request was closed under the read
        }
    }

    /** Reads [length] bytes into [data], waiting at most [waitMs] for them; returns the count read. */
    fun read(data: ByteArray, length: Int, waitMs: Long): Int {
        val end = System.currentTimeMillis() + waitMs
        for (i in 0 until length) {
            val byte = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return i
            data[i] = byte
        }
        return length
    }

    /** Sends [length] bytes of [data]; returns the count sent, or -1 when a transfer fails. */
    fun write(data: ByteArray, length: Int): Int {
        var sent = 0
        while (sent < length) {
            val count = connection.bulkTransfer(output, data, sent, minOf(length - sent, CHUNK_SIZE), WRITE_TIMEOUT_MS)
            if (count <= 0) return -1
            sent += count
        }
        return sent
    }

    /** Drops the bytes received and not read yet when [flags] has FT_PURGE_RX. */
    fun purge(flags: Byte): Int {
        if (flags.toInt() and D2xxManager.FT_PURGE_RX.toInt() != 0) received.clear()
        return 0
    }

    fun close() {
        open = false
        connection.releaseInterface(usbInterface)
        connection.close()
        request.close()
    }

    internal companion object {
        /** Opens the first interface of [device] with its bulk endpoints; null when it can't. */
        fun open(usbManager: UsbManager, device: UsbDevice): FT_Device? {
            val usbInterface = device.getInterface(0)
            val endpoints = List(usbInterface.endpointCount) { usbInterface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            val connection = usbManager.openDevice(device) ?: return null
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close()
                return null
            }
            val request = UsbRequest()
            request.initialize(connection, input)
            return FT_Device(usbManager, device, connection, usbInterface, input, output, request)
        }
    }
}
