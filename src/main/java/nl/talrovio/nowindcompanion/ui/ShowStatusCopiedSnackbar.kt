/*
 * Shows a snackbar confirming the status was copied to the clipboard.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStatusCopiedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Status copied to the clipboard")
}
