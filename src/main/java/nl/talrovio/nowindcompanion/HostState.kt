/*
 * Holds the host's state as mutable state flows, plus a message log and a recent reads list, which
 * callers update and observe directly. resetStats clears only the transfer statistics.
 */
package nl.talrovio.nowindcompanion

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Observable state of the host.
 */
class HostState {
    internal val messages = MessageLog()
    val deviceInfo = MutableStateFlow(DeviceInfo())
    val connection = MutableStateFlow<ConnectionState>(ConnectionState.Stopped)
    val hostedDisk = MutableStateFlow<String?>(null)
    val readStats = MutableStateFlow(TransferStats())
    val writeStats = MutableStateFlow(TransferStats())
    val recentReads = RecentTransfers()
    val commands = MutableStateFlow(0L)
    val skipDisk = MutableStateFlow(SkipDisk.Off)

    /**
     * Leaves the connection, hosted disk, command count and skip disk values as they are.
     */
    fun resetStats() {
        readStats.value = TransferStats()
        writeStats.value = TransferStats()
        recentReads.clear()
    }

    fun write(message: String) {
        // Messages are dropped while debugging is off, so none reach the output or the message log
        // through this method.
        if (!Debug.enabled) return
        println(message) // for logcat
        messages.add(message)
    }
}

/** The skip disk setting that is in effect once the boot happens. */
fun SkipDisk.atBoot() = if (this == SkipDisk.NextBoot) SkipDisk.ThisBoot else SkipDisk.Off
