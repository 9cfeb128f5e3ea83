package nl.talrovio.nowindcompanion.ui

/** Per-image working and DOS2 marks, with callbacks to change them. */
class ImageMarks(
    val working: Set<String>,
    val imageDos2: Map<String, Boolean>,
    val defaultDos2: Boolean,
    val onWorking: (String, Boolean) -> Unit,
    val onImageDos2: (String, Boolean) -> Unit,
)
