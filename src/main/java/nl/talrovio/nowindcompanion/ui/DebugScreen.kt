package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import nl.talrovio.nowindcompanion.MessageLog

/**
 * The messages of the MSX, newest last. The log only keeps them while debug information is on.
 */
@Composable
internal fun DebugScreen(log: MessageLog, debugEnabled: Boolean, onBack: () -> Unit) {
    // The version counts the additions, so each new message reads the log again.
    val version by log.version.collectAsState()
    val messages = remember(version) { log.snapshot() }
    val listState = rememberLazyListState()
    LaunchedEffect(version) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    ScreenScaffold("Debug log", onBack = onBack) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (!debugEnabled) {
                Text(
                    "Debug information is off, so no new messages are kept. Turn it on in Settings.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            } else if (messages.isEmpty()) {
                Text(
                    "No messages yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                items(messages) { message ->
                    Text(
                        message,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
            }
        }
    }
}
