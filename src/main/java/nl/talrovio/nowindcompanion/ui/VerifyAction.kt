package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.FirmwareUpdater

/** "Verify" button: asks the updater to verify. */
internal class VerifyAction(private val updater: FirmwareUpdater) : () -> Unit {
    /**
     * Usable directly as a click handler; each call runs verify once.
     */
    override fun invoke() = updater.verify()
}
