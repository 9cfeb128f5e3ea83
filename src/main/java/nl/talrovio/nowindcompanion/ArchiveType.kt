/*
 * Pairs each archive kind with a display label and a short parameter code.
 */
package nl.talrovio.nowindcompanion

enum class ArchiveType(val label: String, val param: String) {
    Disks("Disks", "DSK"),
    Roms("ROMs", "ROM");
}
