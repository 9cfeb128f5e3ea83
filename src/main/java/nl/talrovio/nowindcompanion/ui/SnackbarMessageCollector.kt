/*
 * Shows each emitted string as a snackbar and suspends until it closes; run { } discards the
 * result.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) = snackbar.showSnackbar(value).run { }
}
