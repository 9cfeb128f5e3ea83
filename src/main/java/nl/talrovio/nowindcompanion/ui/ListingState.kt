package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.RemoteEntry

/** State of the remote entry listing. */
sealed interface ListingState {
    /**
     * An object because loading carries no data, so every Loading is one instance.
     */
    object Loading : ListingState
    data class Loaded(val entries: List<RemoteEntry>) : ListingState
    data class Error(val message: String) : ListingState
}
