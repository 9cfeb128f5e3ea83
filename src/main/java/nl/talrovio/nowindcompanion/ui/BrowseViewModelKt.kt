@file:JvmName("BrowseViewModelKt")

package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.decodeUrlPart

/** The segments of [url] below [sourceUrl], each percent-decoded, for breadcrumbs. */
fun pathSegments(
    sourceUrl: String,
    url: String,
): List<String> = url.removePrefix(sourceUrl)
    .split('/')
    .filter { it.isNotEmpty() }
    .map { decodeUrlPart(it) }
