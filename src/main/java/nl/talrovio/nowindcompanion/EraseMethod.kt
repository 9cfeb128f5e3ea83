/*
 * The two erase methods, Chip and Sector.
 */
package nl.talrovio.nowindcompanion

enum class EraseMethod { Chip, Sector }
