/*
 * Shows a dialog in which the user adds a comment to a problem report, then copies it or hands it
 * to a mail app. The report text is rebuilt through buildReport from the target and the current
 * comment. It is shown read-only below the comment field, and both buttons act on that same text.
 * Sending goes through sendReportEmail, and when that returns false the dialog falls back to
 * copyToClipboard so the report can still be pasted elsewhere.
 */
package nl.talrovio.nowindcompanion.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import nl.talrovio.nowindcompanion.REPORT_EMAIL
import nl.talrovio.nowindcompanion.ReportTarget
import nl.talrovio.nowindcompanion.reportSubject

/** Dialog that lets the user copy or email a problem report. */
@Composable
fun ReportDialog(
    target: ReportTarget,
    buildReport: (ReportTarget, String) -> String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The comment survives recomposition through remember, starts empty and is discarded when the
    // dialog leaves composition, so reopening it starts with a blank field.
    var comment by remember { mutableStateOf("") }

    // This runs on every recomposition, so each keystroke in the comment field rebuilds the
    // report, and the preview and both buttons always use the text as it stands now.
    val report = buildReport(target, comment)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report to the authour") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Sends what is below to $REPORT_EMAIL. " +
                            "Please say what goes wrong.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What goes wrong?") },
                    minLines = 2,
                )
                // A long report is capped at 240dp of height and scrolls inside this column
                // instead of stretching the dialog.
                Column(
                    Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        report,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Copies exactly the text shown in the preview and confirms with a short toast.
                TextButton(onClick = {
                    copyToClipboard(context, report)
                    Toast.makeText(
                        context,
                        "Copied to the clipboard",
                        Toast.LENGTH_SHORT,
                    ).show()
                }) {
                    Text("Copy")
                }
                // The subject comes from reportSubject(target) and the body is the same report
                // text that Copy uses.
                TextButton(
                    onClick = {
                        val sent = sendReportEmail(context, reportSubject(target), report)
                        if (!sent) {
                            // When no mail app can take the intent, the report is copied instead
                            // so it is not lost, and the longer toast gives the user time to read
                            // why.
                            copyToClipboard(context, report)
                            Toast.makeText(
                                context,
                                "No email app found, the report is copied",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                )
                {
                    Text("Send by email")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/** Opens the mail app with the report pre filled. False means no mail app is installed. */
private fun sendReportEmail(context: Context, subject: String, body: String): Boolean {
    // ACTION_SENDTO with a bare mailto: URI limits the choice to apps that handle the mailto
    // scheme, while the address, subject and body travel as extras.
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf(REPORT_EMAIL))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // startActivity throws ActivityNotFoundException when nothing resolves the intent; only that
    // exception maps to false, and any other propagates to the caller.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip; the first argument is the clip's label, not part of the
    // copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText("Nowind Companion report", text))
}
