package nl.talrovio.nowindcompanion

/**
 * Progress of a flash writer operation.
 * @param phase human readable description of the current step.
 * @param fraction the completed fraction of the current step, 0.0 to 1.0, or null when the
 * duration is unknown.
 */
data class FlashProgress(val phase: String, val fraction: Float?)
