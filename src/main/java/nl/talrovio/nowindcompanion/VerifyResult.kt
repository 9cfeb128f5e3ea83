/*
 * Bundles a nullable first-difference index, a SHA-256 string and a size.
 */
package nl.talrovio.nowindcompanion

data class VerifyResult(
    val firstDifference: Int?,
    val sha256: String,
    val size: Int,
)
