package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.FirmwareUpdater

/** "Check version" button: asks the updater to check the version. */
internal class CheckVersionAction(private val updater: FirmwareUpdater) : () -> Unit {
    /**
     * Usable directly as a click handler; each call runs checkVersion once.
     */
    override fun invoke() = updater.checkVersion()
}
