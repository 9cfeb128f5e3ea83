/*
 * The state of a firmware operation as the UI shows it: idle, busy with progress, done, failed, or
 * a report of rows.
 */
package nl.talrovio.nowindcompanion

sealed interface FirmwareStatus {
    data object Idle : FirmwareStatus
    data class Busy(val progress: FlashProgress) : FirmwareStatus
    data class Done(val message: String) : FirmwareStatus
    data class Failed(val message: String) : FirmwareStatus
    data class Report(val items: List<Pair<String, String>>) : FirmwareStatus
}
