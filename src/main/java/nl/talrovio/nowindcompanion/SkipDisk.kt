/*
 * Three values for the disk-skip setting: Off, NextBoot, ThisBoot.
 */
package nl.talrovio.nowindcompanion

enum class SkipDisk {Off, NextBoot, ThisBoot}
