package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import nl.talrovio.nowindcompanion.ui.theme.DownloadedGreenContainerDark
import nl.talrovio.nowindcompanion.ui.theme.DownloadedGreenContainerLight
import nl.talrovio.nowindcompanion.ui.theme.DownloadedGreenContentDark
import nl.talrovio.nowindcompanion.ui.theme.DownloadedGreenContentLight
import nl.talrovio.nowindcompanion.ui.theme.MsxBlue
import nl.talrovio.nowindcompanion.ui.theme.OnMsxBlue

/** An icon in a 40 dp circle, the leading badge of a row. */
@Composable
fun IconBadge(
    icon: ImageVector,
    containerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    Box(
        modifier = Modifier.size(40.dp).background(containerColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = contentColor)
    }
}

/** Container and content colours of the hosted image's badge. */
fun hostingBadgeColors(): Pair<Color, Color> = MsxBlue to OnMsxBlue

/** Container and content colours of a downloaded image's badge, for a light or dark theme. */
@Composable
fun downloadedBadgeColors(): Pair<Color, Color> = if (isSystemInDarkTheme()) {
    DownloadedGreenContainerDark to DownloadedGreenContentDark
} else {
    DownloadedGreenContainerLight to DownloadedGreenContentLight
}
