package nl.talrovio.nowindcompanion

/**
 * MSX hardware filter options.
 *
 * @property label Display label shown in the filter UI.
 * @property param Filter value, or null to omit the filter.
 */
enum class MsxFilter(val label: String, val param: String?) {
    /**
     * These params differ from MsxVersion values and are not interchangeable.
     */
    All("All", null),
    Msx1("MSX1", "1"),
    Msx2("MSX2", "2"),
    Msx2Plus("MSX2+", "2+"),
    TurboR("Turbo R", "turbo-r"),
}
