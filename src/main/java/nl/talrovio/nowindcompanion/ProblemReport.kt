package nl.talrovio.nowindcompanion

import android.os.Build

/** Where problem reports are sent. */
const val REPORT_EMAIL = "problems@reports.example"

/** The subject of a report e-mail, for example `Not working: I COMMUNICATE.dsk`. */
fun reportSubject(target: ReportTarget): String = "Not working: ${target.fileName}"

/**
 * The source of a download: the URL with any query string and the file name removed,
 * shortened for display.
 */
fun sourceNameOf(entryUrl: String): String {
    val withoutQuery = entryUrl.substringBefore('?')
    return shortUrl(withoutQuery.substringBeforeLast('/'))
}

/**
 * The text of a problem report e-mail: everything a developer needs to analyse the problem of
 * one image. Plain text, meant to be read in the e-mail app before sending.
 */
fun buildProblemReport(
    target: ReportTarget,
    note: String,
    settings: Settings,
    hostedDisk: String?,
    debugLog: List<String>,
    firmware: FirmwareCache,
): String = buildString {
    appendLine("Nowind Companion problem report: this game does not work")
    if (note.isNotBlank()) {
        appendLine()
        appendLine("What goes wrong")
        appendLine(note.trim())
    }
    section(
        "Game",
        "File" to target.fileName,
        "Size" to target.size,
        "Hosted now" to if (target.fileName == hostedDisk) "yes" else "no",
    )
    // A source given with the target wins over the origin recorded in settings, and the fallback
    // text is used only when neither exists.
    section("Source", "Name" to (target.source ?: settings.origins[target.fileName]
        ?: "unknown, the file was not downloaded by this app"))
    // Null means the game has no DOS2 setting of its own, so the report shows the global default
    // instead.
    val gameDos2 = settings.imageDos2[target.fileName]
    section(
        "Settings",
        "DOS2" to if (settings.dos2For(target.fileName)) "on" else "off",
        "DOS2 setting of this game" to (gameDos2?.let { if (it) "on" else "off" }
            ?: "default (${if (settings.enableDos2) "on" else "off"})"),
        "Marked as working" to if (target.fileName in settings.working) "yes" else "no",
        "Keep active in background" to if (settings.keepActive) "on" else "off",
        "Debug information" to if (settings.debugEnabled) "on" else "off",
    )
    section(
        "App",
        "Version" to "1.0",
        "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        "Phone" to "${Build.MANUFACTURER} ${Build.MODEL}",
    )
    appendLine()
    appendLine("Firmware")
    val firmwareText = firmware.toReport()
    // An empty report means no firmware details are cached yet.
    if (firmwareText.isEmpty()) {
        appendLine("  not available, use Check version and Verify in the firmware menu first")
    } else {
        append(firmwareText).appendLine()
    }
    appendLine()
    appendLine("Debug log")
    when {
        // joinTo puts no newline after the last line, so appendLine closes it.
        debugLog.isNotEmpty() -> debugLog.joinTo(this, separator = "\n") { "  $it" }
            .also { appendLine() }
        // Tells an empty log with debugging on apart from having no log because debugging is off.
        settings.debugEnabled -> appendLine("  empty")
        else -> appendLine("  not available, debug information is off in Settings")
    }
}

/**
 * Each section starts with a blank line and its title. Rows whose value is null are left out
 * entirely.
 */
private fun StringBuilder.section(title: String, vararg rows: Pair<String, String?>) {
    appendLine()
    appendLine(title)
    for ((key, value) in rows) {
        if (value != null) appendLine("  $key: $value")
    }
}
