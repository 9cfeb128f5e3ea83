package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import nl.talrovio.nowindcompanion.ConnectionState
import nl.talrovio.nowindcompanion.RecentTransfers
import nl.talrovio.nowindcompanion.formatSpeed

/**
 * The start screen: the state of the host at a glance, and the way to the other screens.
 */
@Composable
fun MenuScreen(
    connection: ConnectionState,
    disk: String?,
    commands: Long,
    recentReads: RecentTransfers,
    settingsSummary: String,
    onNowIndInfo: () -> Unit,
    onSelectImages: () -> Unit,
    onSettings: () -> Unit,
) {
    // The recent reads are no flow, so the speed is read again every second while the menu shows.
    var readSpeed by remember { mutableStateOf(recentReads.activeSpeed()) }
    LaunchedEffect(recentReads) {
        while (true) {
            readSpeed = recentReads.activeSpeed()
            delay(1000)
        }
    }
    val infos = listOf(
        Info(Icons.Rounded.Save, "Hosted disk", disk ?: "None"),
        Info(Icons.Rounded.Numbers, "Commands", "$commands"),
        Info(Icons.Rounded.Speed, "Read speed", formatSpeed(readSpeed)),
    )
    val entries = listOf(
        MenuEntry(Icons.Rounded.Usb, "Nowind status", "Interface, device and transfer speed", onNowIndInfo),
        MenuEntry(Icons.Rounded.Storage, "Disk images", "Browse, download and host disk images", onSelectImages),
        MenuEntry(Icons.Rounded.Settings, "Settings", settingsSummary, onSettings),
    )
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            DeviceHeader(connection, "Nowind Companion")

            Section("Host") {
                infos.forEach { InfoRow(it) }
            }

            Section("Menu") {
                entries.forEach { MenuEntryRow(it) }
            }
        }
    }
}

/** One menu row: icon, title and subtitle, the whole row clickable. Also used by the settings. */
@Composable
internal fun MenuEntryRow(entry: MenuEntry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = entry.onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(entry.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                entry.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
