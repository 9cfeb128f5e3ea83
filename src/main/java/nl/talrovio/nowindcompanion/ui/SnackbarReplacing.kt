/*
 * Dismisses any visible snackbar first, so the new message does not wait behind it.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarReplacing(snackbar: SnackbarHostState, message: String) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(message)
}
