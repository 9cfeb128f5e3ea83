/*
 * The version strings found in a firmware image; each is null when its pattern does not occur.
 */
package nl.talrovio.nowindcompanion

data class FirmwareVersions(val firmware: String?, val flashWriter: String?)
