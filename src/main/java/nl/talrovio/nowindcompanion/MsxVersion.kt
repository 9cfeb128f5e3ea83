/*
 * Maps each MSX generation to its raw numeric code, counting from zero.
 */
package nl.talrovio.nowindcompanion

enum class MsxVersion(val value: Int) {
    One(0),
    Two(1),
    TwoPlus(2),
    TurboR(3),
}
