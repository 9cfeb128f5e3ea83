package nl.talrovio.nowindcompanion

/** Kind of source, with its display [label]. */
enum class SourceKind(val label: String) {
    /**
     * The label is display text only; the constant names are separate from it.
     */
    NowindApi("Nowind API"), DirectoryListing("Directory listing"), WebPage("Web page");
}
