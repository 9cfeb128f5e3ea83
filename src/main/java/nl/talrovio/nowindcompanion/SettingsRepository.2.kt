package nl.talrovio.nowindcompanion

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val SETTINGS_FILE = "settings.json"

private val Context.dataStore by preferencesDataStore("settings")

/** One name per line, sorted. */
fun encodeNames(names: Set<String>): String = names.sorted().joinToString("\n")

/** Reverse of [encodeNames]; empty lines are skipped. */
fun decodeNames(text: String?): Set<String> =
    (text ?: "").lines().filter { it.isNotEmpty() }.toSet()

/** One `flag<TAB>name` line per entry, sorted by name, flag `1` or `0`. */
fun encodeImageDos2(map: Map<String, Boolean>): String =
    map.entries.sortedBy { it.key }.joinToString("\n") { "${if (it.value) 1 else 0}\t${it.key}" }

/** Reverse of [encodeImageDos2]; lines without a name or a valid flag are skipped. */
fun decodeImageDos2(text: String?): Map<String, Boolean> =
    (text ?: "").lines().mapNotNull { line ->
        val flag = line.substringBefore('\t', "")
        // A line with no tab gives an empty name and flag here, so it is dropped below.
        val name = line.substringAfter('\t', "")
        // Only an exact `0` or `1` is accepted; other flags drop the whole line.
        if (name.isEmpty() || flag !in setOf("0", "1")) null else name to (flag == "1")
    }.toMap()

/** One `name<TAB>origin` line per entry, sorted by name; tabs and newlines in the origin become spaces. */
fun encodeOrigins(map: Map<String, String>): String =
    map.entries.sortedBy { it.key }.joinToString("\n") { (name, origin) ->
        name + "\t" + origin.replace('\t', ' ').replace('\n', ' ')
    }

/** Reverse of [encodeOrigins]; lines missing a name or an origin are skipped. */
fun decodeOrigins(text: String?): Map<String, String> =
    (text ?: "").lines().mapNotNull { line ->
        val name = line.substringBefore('\t')
        // With no tab the origin is empty and the line is dropped, even though the name is the
        // whole line.
        val origin = line.substringAfter('\t', "")
        if (name.isNotEmpty() && origin.isNotEmpty()) name to origin else null
    }.toMap()

/** JSON object with `version`, `verify` and `written` as arrays of pairs, or null when absent. */
fun encodeFirmwareCache(cache: FirmwareCache): String {
    // A null list is written as JSON null, which optJSONArray reads back as null, so absent lists
    // stay absent.
    fun items(list: List<Pair<String, String>>?): Any =
        if (list != null) JSONArray(list.map { (first, second) -> JSONArray(listOf(first, second)) }) else JSONObject.NULL
    return JSONObject()
        .put("version", items(cache.version))
        .put("verify", items(cache.verify))
        .put("written", items(cache.written))
        .toString()
}

/** Reverse of [encodeFirmwareCache]; empty or unreadable text gives an empty cache. */
fun decodeFirmwareCache(text: String?): FirmwareCache {
    if (text.isNullOrEmpty()) return FirmwareCache()
    @Throws(JSONException::class)
    fun items(json: JSONObject, key: String): List<Pair<String, String>>? {
        val array = json.optJSONArray(key) ?: return null
        return (0 until array.length()).map { index ->
            val entry = array.getJSONArray(index)
            // An entry with fewer than two strings throws JSONException, which the catch below
            // turns into an empty cache.
            entry.getString(0) to entry.getString(1)
        }
    }
    return try {
        val json = JSONObject(text)
        FirmwareCache(items(json, "version"), items(json, "verify"), items(json, "written"))
    } catch (e: Exception) {
        FirmwareCache()
    }
}
