package nl.talrovio.nowindcompanion

// A file to report: the remote listing name, plus its size and source when known.
data class ReportTarget(val fileName: String, val size: String? = null, val source: String? = null)
