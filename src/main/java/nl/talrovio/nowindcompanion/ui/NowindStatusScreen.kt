/*
 * Builds the Nowind status screen: a header with the interface name and connection chip, then
 * sections for interface details, transfer speed statistics and this Android device, and a button
 * that opens the debug log. NowindStatusScreen builds the Info lists once per composition. Those
 * same lists feed both the on-screen InfoRow entries and pageText, so the copied clipboard text
 * always shows the same values as the rows. statsLines is the plain-text version of StatsRow, and
 * both use the zero-count case to leave out the averages. Resetting, opening the log and going
 * back are all handed to the caller. The screen itself only holds the snackbar state and the
 * expanded state of each row.
 */
package nl.talrovio.nowindcompanion.ui

import android.os.Build
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ftdi.j2xx.D2xxManager
import kotlinx.coroutines.launch
import nl.talrovio.nowindcompanion.ConnectionState
import nl.talrovio.nowindcompanion.DetectedNowindVersion
import nl.talrovio.nowindcompanion.DeviceInfo
import nl.talrovio.nowindcompanion.R
import nl.talrovio.nowindcompanion.TransferStats
import nl.talrovio.nowindcompanion.formatSize
import nl.talrovio.nowindcompanion.formatSpeed

/**
 * Splits the packed library version into three hex fields: bits 28–31, bits 20–27 and bits 12–19.
 * The low 12 bits are ignored. For example, 0x20805000 gives 0x2, 0x08 and 0x05, which prints as
 * "2.08.05".
 */
fun formatD2xxVersion(version: Int): String =
    "%X.%02X.%02X".format(
        (version ushr 28) and 0xF,
        (version ushr 20) and 0xFF,
        (version ushr 12) and 0xFF,
    )

/**
 * Uses the title exactly as given, so any indent comes from the caller. pageText passes "  Read",
 * so the title and its detail lines both start two spaces in.
 */
private fun statsLines(title: String, stats: TransferStats): List<String> =
    if (stats.count == 0) {
        // With no transfers, mean, maximum and deviation are skipped, matching StatsRow, which
        // hides its tiles in the same case.
        listOf("$title: no transfers yet")
    } else {
        listOf(
            "$title: ${stats.count} transfers, ${formatSize(stats.totalBytes)}",
            "  Average: ${formatSpeed(stats.mean)}",
            "  Maximum: ${formatSpeed(stats.maximum)}",
            "  Standard deviation: ${formatSpeed(stats.standardDeviation)}",
        )
    }

/**
 * Stateless apart from UI state: every value is passed in, and each button only invokes a
 * callback. The info lists, including the D2XX library version query, are rebuilt on every
 * recomposition.
 */
@Composable
fun NowindStatusScreen(
    connection: ConnectionState,
    device: DeviceInfo,
    hostedDisk: String?,
    readStats: TransferStats,
    writeStats: TransferStats,
    onResetStats: () -> Unit,
    onDebugLog: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Any detected version is shown through its string form; only DetectedNowindVersion.None gets
    // the fixed text.
    val interfaceName = if (device.version == DetectedNowindVersion.None) "No interface" else "${device.version}"
    // An empty serial or description is treated as no device and shows "Not connected". A null
    // hosted disk shows "None".
    val interfaceInfos = listOf(
        Info(Icons.Rounded.Numbers, "Serial number", device.serial.ifEmpty { "Not connected" }),
        Info(Icons.Rounded.Memory, "Description", device.description.ifEmpty { "Not connected" }),
        Info(Icons.Rounded.Code, "FTDI driver version", formatD2xxVersion(D2xxManager.getLibraryVersion())),
        Info(Icons.Rounded.Save, "Hosted disk", hostedDisk ?: "None"),
    )
    val deviceInfos = listOf(
        Info(Icons.Rounded.Android, "Android version", Build.VERSION.RELEASE),
        Info(Icons.Rounded.Numbers, "SDK version", "API ${Build.VERSION.SDK_INT}"),
        Info(Icons.Rounded.Apps, "Application version", appVersionName(context)),
        Info(Icons.Rounded.Android, "Device", "${Build.MANUFACTURER} ${Build.MODEL}"),
    )
    // The copy action calls pageText when clicked, so the clipboard gets the values from the
    // latest composition, not from the first one.
    ScreenScaffold(
        "Nowind",
        onBack = onBack,
        actions = {
            IconButton(onClick = {
                clipboard.setText(
                    AnnotatedString(
                        pageText(interfaceName, connection, interfaceInfos, deviceInfos, readStats, writeStats)
                    )
                )
                // Below Android 13 the copy is confirmed with a snackbar.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in the
                    // composition's coroutine scope instead of blocking the click handler.
                    scope.launch { snackbarHostState.showSnackbar("Copied to clipboard") }
                }
            }) {
                Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The header receives the already-derived interfaceName, so it shows the same "No
            // interface" text that is copied.
            DeviceHeader(connection, interfaceName)

            Section("Interface") {
                interfaceInfos.forEach { InfoRow(it) }
            }

            // Read and write each get their own StatsRow. The reset button clears both through the
            // single onResetStats callback.
            Section("Transfer speed") {
                StatsRow(Icons.Rounded.Download, "Read", readStats)
                StatsRow(Icons.Rounded.Upload, "Write", writeStats)
                TextButton(
                    onClick = onResetStats,
                    modifier = Modifier.padding(start = 8.dp),
                    // Nothing to reset until a transfer in either direction has been measured.
                    enabled = readStats.count > 0 || writeStats.count > 0,
                ) {
                    Text("Reset measurements")
                }
            }

            Section("This device") {
                deviceInfos.forEach { InfoRow(it) }
            }

            // The icon has no content description because the text next to it already labels the
            // button.
            FilledTonalButton(onClick = onDebugLog, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.BugReport, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Debug log")
            }
        }
    }
}

/**
 * Lists the sections in a different order from the screen: device details come before transfer
 * speed here. Lines are joined with "\n" and there is no trailing newline. With both counts zero,
 * the output ends with "  Read: no transfers yet" and "  Write: no transfers yet".
 */
private fun pageText(
    interfaceName: String,
    connection: ConnectionState,
    interfaceInfos: List<Info>,
    deviceInfos: List<Info>,
    readStats: TransferStats,
    writeStats: TransferStats,
): String = buildList {
    add("Nowind Companion status")
    add("$interfaceName: ${connection.label}")
    add("")
    add("Interface")
    interfaceInfos.forEach { add("  ${it.label}: ${it.value}") }
    add("")
    add("This device")
    deviceInfos.forEach { add("  ${it.label}: ${it.value}") }
    add("")
    add("Transfer speed")
    statsLines("  Read", readStats).forEach { add(it) }
    statsLines("  Write", writeStats).forEach { add(it) }
}.joinToString("\n")

/**
 * The image is cropped to an 88 dp rounded square. The name and chip are stacked beside it,
 * centred vertically.
 */
@Composable
internal fun DeviceHeader(connection: ConnectionState, interfaceName: String) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.nowind),
                contentDescription = null,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    interfaceName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                ConnectionChip(connection)
            }
        }
    }
}

@Composable
internal fun InfoRow(info: Info) {
    // Expansion is saved per label; overflow is measured again whenever the value changes.
    var expanded by rememberSaveable(info.label) { mutableStateOf(false) }
    var overflows by remember(info.value) { mutableStateOf(false) }
    // overflows is only measured in the collapsed branch, so once a row expands it no longer
    // reports overflow. Including expanded here keeps the row clickable so it can be collapsed
    // again.
    val canExpand = overflows || expanded

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canExpand) { expanded = !expanded }
            .animateContentSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = if (expanded) Alignment.Top else Alignment.CenterVertically,
    ) {
        Icon(info.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        // Expanded mode puts the label above the value and drops the one-line limit, so the full
        // value wraps below.
        if (expanded) {
            Column(modifier = Modifier.weight(1f)) {
                Text(info.label, style = MaterialTheme.typography.bodyLarge)
                Text(
                    info.value,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            // The label takes weight(1f) with fill, and the value shrinks to its own width.
            // Together they split the row, and a long value is ellipsized.
            Text(info.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            // weight(1f, fill = false): take only the space value needs, so the
            // ellipsis actually fires once the label claims its share.
            Text(
                info.value,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { overflows = it.hasVisualOverflow },
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // The chevron appears only for rows that can be toggled. Its description changes with the
        // state, so accessibility services announce the action that a tap will perform.
        if (canExpand) {
            val toggleLabel = if (expanded) "Show less" else "Show all"
            Icon(
                if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = toggleLabel,
                modifier = Modifier.padding(start = 4.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The summary line shows either "No transfers yet" or the count followed by "×" and the formatted
 * total. For example, three transfers show "3 × · " followed by formatSize of the total bytes.
 */
@Composable
private fun StatsRow(icon: ImageVector, label: String, stats: TransferStats) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Text(
                if (stats.count == 0) "No transfers yet" else "${stats.count} × · ${formatSize(stats.totalBytes)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The tiles only appear once at least one transfer has been measured, so zero-count
        // statistics are never formatted.
        if (stats.count > 0) {
            Spacer(Modifier.size(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tile has weight(1f), so the three tiles split the row width equally
                // whatever their text length.
                StatTile("Average", formatSpeed(stats.mean), Modifier.weight(1f))
                StatTile("Maximum", formatSpeed(stats.maximum), Modifier.weight(1f))
                StatTile("Std. dev.", formatSpeed(stats.standardDeviation), Modifier.weight(1f))
            }
        }
    }
}

/**
 * The value is limited to one line with no overflow setting, so a long speed string is clipped at
 * the tile edge rather than wrapped or ellipsized.
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                value,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
