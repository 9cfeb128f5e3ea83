package nl.talrovio.nowindcompanion

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val CHANNEL = "hosting"
private const val NOTIFICATION_ID = 1

/**
 * Keeps the process in the foreground while "keep active" is on and the MSX is served. It does
 * no hosting itself: FTDIClient serves, this only shows what is hosted.
 */
class HostingService : Service() {
    private var follow: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Hosting").build()
        )
        // The notification follows the hosted disk while the service runs.
        follow = nowindApp.appScope.launch { nowindApp.state.hostedDisk.collect { show(it) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        show(nowindApp.state.hostedDisk.value)
        return START_STICKY
    }

    override fun onDestroy() {
        follow?.cancel()
        super.onDestroy()
    }

    private fun show(disk: String?) {
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.nowind)
            .setContentTitle("Serving the MSX")
            .setContentText(disk?.let { "Hosting $it" } ?: "No disk hosted")
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, HostingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HostingService::class.java))
        }
    }
}
