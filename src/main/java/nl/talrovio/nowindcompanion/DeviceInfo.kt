/*
 * Holds a detected Nowind version, serial and description; by default the version is None and both
 * texts are empty.
 */
package nl.talrovio.nowindcompanion

data class DeviceInfo(
    val version: DetectedNowindVersion = DetectedNowindVersion.None,
    val serial: String = "",
    val description: String = ""
)
