package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.FirmwareUpdater

/** "Backup" button: asks the updater to make a backup. */
internal class BackupAction(private val updater: FirmwareUpdater) : () -> Unit {
    /**
     * Usable directly as a click handler; each call runs backup once.
     */
    override fun invoke() = updater.backup()
}
