package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.downloadFirmware

/** Downloads the firmware ROM from the checked URL. */
internal fun firmwareRomDownload(checkedUrl: String): ByteArray =
    downloadFirmware(checkedUrl)
