// A stand-in for FTDI's D2XX library for Android (com.ftdi.j2xx), which no package registry serves.
// Written from the app's calls, with only the members the app uses; the work is done over
// Android's own USB host API (android.hardware.usb).
package com.ftdi.j2xx

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

private const val FTDI_VENDOR_ID = 0x0403

/** Lists the attached FTDI devices and opens them. */
class D2xxManager private constructor() {

    /** The devices found by the last [createDeviceInfoList], by index. */
    private var devices = emptyList<UsbDevice>()

    /** Devices whose permission was asked for; each is asked once. */
    private val asked = mutableSetOf<String>()

    /** Counts the attached FTDI devices that this app may open, and asks permission for the others. */
    @Synchronized
    fun createDeviceInfoList(context: Context): Int {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        devices = usbManager.deviceList.values.filter { it.vendorId == FTDI_VENDOR_ID }.filter { device ->
            usbManager.hasPermission(device).also { granted ->
                if (!granted && asked.add(device.deviceName)) usbManager.requestPermission(device, mPendingIntent)
            }
        }
        return devices.size
    }

    /** Opens the device at [index] of the last list; null when it can't be opened. */
    @Synchronized
    fun openByIndex(context: Context, index: Int): FT_Device? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = devices.getOrNull(index) ?: return null
        return FT_Device.open(usbManager, device)
    }

    /** What a device tells about itself. */
    class FtDeviceInfoListNode(val serialNumber: String, val description: String)

    companion object {
        // D2xxCompat sets and reads these static fields by name.
        @JvmField var mContext: Context? = null
        @JvmField var mPendingIntent: PendingIntent? = null
        @JvmField var mPermissionFilter: IntentFilter? = null
        @JvmField var mUsbDevicePermissions: BroadcastReceiver = object : BroadcastReceiver() {
            // Nothing to do: the next createDeviceInfoList finds a device once it is granted.
            override fun onReceive(context: Context, intent: Intent) {}
        }

        const val FT_PURGE_RX: Byte = 1

        private val instance = D2xxManager()

        @JvmStatic
        fun getInstance(context: Context): D2xxManager = instance

        /** The version of this stand-in, packed as D2XX packs it: 1.00.00. */
        @JvmStatic
        fun getLibraryVersion(): Int = 0x10000000
    }
}
