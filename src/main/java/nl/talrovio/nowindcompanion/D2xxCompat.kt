package nl.talrovio.nowindcompanion

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.ftdi.j2xx.D2xxManager
import java.lang.reflect.Field

/**
 * Compatibility bootstrap for the FTDI D2XX wrapper.
 *
 * Mirrors the vendor's permission setup, but builds the permission intent
 * with `setPackage()`, stores it in the vendor's static fields through
 * reflection and then reuses the vendor's own broadcast receiver.
 */
object D2xxCompat {

    private const val ACTION_USB_PERMISSION = "com.ftdi.j2xx"

    private var initialized = false

    /**
     * Returns the [D2xxManager] singleton, ensuring compatible permission
     * plumbing is in place first.
     */
    @Synchronized
    fun getInstance(context: Context): D2xxManager {
        if (!initialized) {
            // Set before the setup runs, so a step that throws is not retried on later calls.
            initialized = true
            val appContext = context.applicationContext

            // setPackage makes the broadcast explicit, so only this app receives it.
            val permissionIntent = Intent(ACTION_USB_PERMISSION)
                .setPackage(appContext.packageName)
            // From Android 12 a PendingIntent must declare mutability; the system adds the
            // permission result as extras, which needs FLAG_MUTABLE.
            val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            val permissionFilter = IntentFilter(ACTION_USB_PERMISSION)

            // Populate the vendor's static state with a valid permission intent.
            setStatic("mContext", appContext)
            setStatic(
                "mPendingIntent",
                PendingIntent.getBroadcast(
                    appContext,
                    0,
                    permissionIntent,
                    piFlags or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            setStatic("mPermissionFilter", permissionFilter)

            // Reuse the vendor's own receiver.
            val receiver = getStatic("mUsbDevicePermissions") as BroadcastReceiver
            // The result comes through this app's own PendingIntent, so the receiver is registered
            // as not exported.
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                permissionFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        return D2xxManager.getInstance(context)
    }

    /**
     * Throws NoSuchFieldException if D2xxManager has no field of that name; isAccessible allows
     * private fields.
     */
    private fun field(name: String): Field =
        D2xxManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * A null receiver is used because these fields are static.
     */
    private fun setStatic(name: String, value: Any?) {
        field(name).set(null, value)
    }

    private fun getStatic(name: String): Any? = field(name).get(null)
}
