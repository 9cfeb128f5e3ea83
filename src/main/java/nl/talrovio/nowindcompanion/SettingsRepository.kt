package nl.talrovio.nowindcompanion

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Settings persisted via DataStore. They can be restored from and mirrored to a settings.json
 * file in a storage folder.
 */
class SettingsRepository(private val context: Context) {

    /**
     * These name strings are also the property names in settings.json. Renaming one means a
     * restored file fills the old name, which toSettings no longer reads.
     */
    private object Keys {
        val ENABLE_DOS2 = booleanPreferencesKey("enable_dos2")
        val DEBUG_ENABLED = booleanPreferencesKey("debug_enabled")
        val KEEP_ACTIVE = booleanPreferencesKey("keep_active")
        val HOSTED_DISK = stringPreferencesKey("hosted_disk")
        val DEFAULT_SOURCE_ENABLED = booleanPreferencesKey("default_source_enabled")
        val DEFAULT_SOURCE_NAME = stringPreferencesKey("default_source_name")
        val DEFAULT_SOURCE_KIND = stringPreferencesKey("default_source_kind")
        val SOURCES = stringPreferencesKey("sources")
        val FIRMWARE_SOURCE = stringPreferencesKey("firmware_source")
        val FIRMWARE_ERASE = stringPreferencesKey("firmware_erase")
        val WORKING = stringPreferencesKey("working_images")
        val IMAGE_DOS2 = stringPreferencesKey("image_dos2")
        val IMAGE_ORIGINS = stringPreferencesKey("image_origins")
        val FIRMWARE_CACHE = stringPreferencesKey("firmware_cache")
    }

    val settings: Flow<Settings> = context.dataStore.data.map { it.toSettings() }

    /**
     * Missing or unrecognised values fall back to defaults. The default source is enabled, an
     * unknown kind becomes NowindApi and an unknown erase method becomes Chip.
     */
    private fun Preferences.toSettings() = Settings(
        enableDos2 = this[Keys.ENABLE_DOS2] ?: false,
        debugEnabled = this[Keys.DEBUG_ENABLED] ?: false,
        keepActive = this[Keys.KEEP_ACTIVE] ?: false,
        hostedDisk = this[Keys.HOSTED_DISK],
        defaultSourceEnabled = this[Keys.DEFAULT_SOURCE_ENABLED] ?: true,
        defaultSourceName = this[Keys.DEFAULT_SOURCE_NAME] ?: "",
        defaultSourceKind = SourceKind.entries
            .find { it.name == this[Keys.DEFAULT_SOURCE_KIND] } ?: SourceKind.NowindApi,
        sources = decodeSources(this[Keys.SOURCES]),
        firmwareSource = this[Keys.FIRMWARE_SOURCE].orEmpty(),
        firmwareErase = EraseMethod.entries.find { it.name == this[Keys.FIRMWARE_ERASE] }
            ?: EraseMethod.Chip,
        working = decodeNames(this[Keys.WORKING]),
        imageDos2 = decodeImageDos2(this[Keys.IMAGE_DOS2]),
        origins = decodeOrigins(this[Keys.IMAGE_ORIGINS]),
        firmwareCache = decodeFirmwareCache(this[Keys.FIRMWARE_CACHE]),
    )

    suspend fun setEnableDos2(value: Boolean) {
        context.dataStore.edit { it[Keys.ENABLE_DOS2] = value }
    }

    /**
     * Records whether an image works: working=true adds its name to the stored set,
     * working=false removes it.
     */
    suspend fun setWorking(image: String, working: Boolean) {
        // Decoding and re-encoding inside one edit block keeps concurrent updates from overwriting
        // each other.
        context.dataStore.edit {
            val m = decodeNames(it[Keys.WORKING])
            it[Keys.WORKING] = encodeNames(if (working) m + image else m - image)
        }
    }

    /** Override DOS 2 for one image; null clears the override. */
    suspend fun setImageDos2(image: String, enable: Boolean?) {
        context.dataStore.edit {
            val m = decodeImageDos2(it[Keys.IMAGE_DOS2])
            it[Keys.IMAGE_DOS2] = encodeImageDos2(if (enable == null) m - image else m + (image to enable))
        }
    }

    /** Record which source an image has been downloaded from. */
    suspend fun setImageOrigin(image: String, source: String) {
        context.dataStore.edit {
            val m = decodeOrigins(it[Keys.IMAGE_ORIGINS])
            it[Keys.IMAGE_ORIGINS] = encodeOrigins(m + (image to source))
        }
    }

    /** Atomically read-modify-write the firmware cache (see [FirmwareCache]). */
    suspend fun updateFirmwareCache(change: (FirmwareCache) -> FirmwareCache) {
        context.dataStore.edit {
            it[Keys.FIRMWARE_CACHE] = encodeFirmwareCache(change(decodeFirmwareCache(it[Keys.FIRMWARE_CACHE])))
        }
    }

    suspend fun setDebugEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.DEBUG_ENABLED] = value }
    }

    suspend fun setKeepActive(value: Boolean) {
        context.dataStore.edit { it[Keys.KEEP_ACTIVE] = value }
    }

    /** Add a user source, replacing any existing one with the same URL; it goes to the end. */
    suspend fun addSource(source: DiskSource) {
        editSources { it.filterNot { s -> s.url == source.url } + source }
    }

    suspend fun removeSource(url: String) {
        editSources { it.filterNot { s -> s.url == url } }
    }

    suspend fun setSourceEnabled(source: DiskSource, enabled: Boolean) {
        // The built-in source's enabled flag is kept apart from the SOURCES list. A user URL that
        // matches no entry leaves the list unchanged.
        if (source.builtIn) {
            context.dataStore.edit { it[Keys.DEFAULT_SOURCE_ENABLED] = enabled }
        } else {
            editSources { list -> list.map { if (it.url == source.url) it.copy(enabled = enabled) else it } }
        }
    }

    /** Rename the built-in default source and set its kind. */
    suspend fun setDefaultSource(name: String, kind: SourceKind) {
        context.dataStore.edit {
            it[Keys.DEFAULT_SOURCE_NAME] = name.trim()
            it[Keys.DEFAULT_SOURCE_KIND] = kind.name
        }
    }

    suspend fun setFirmwareSource(text: String) {
        context.dataStore.edit { it[Keys.FIRMWARE_SOURCE] = text.trim() }
    }

    suspend fun setFirmwareErase(method: EraseMethod) {
        context.dataStore.edit { it[Keys.FIRMWARE_ERASE] = method.name }
    }

    private suspend fun editSources(change: (List<DiskSource>) -> List<DiskSource>) {
        // The whole list is decoded, changed and re-encoded within a single edit, so parallel
        // source changes are serialised.
        context.dataStore.edit {
            it[Keys.SOURCES] = encodeSources(change(decodeSources(it[Keys.SOURCES])))
        }
    }

    suspend fun setHostedDisk(fileName: String) {
        context.dataStore.edit { it[Keys.HOSTED_DISK] = fileName }
    }

    /**
     * Restore every setting from settings.json in [root]. No file, or one that fails to parse,
     * leaves the current settings untouched.
     */
    suspend fun restoreFrom(storage: StorageFolder, root: DocumentFile) {
        val text = readSettingsFile(storage, root) ?: return
        try {
            // Parsing happens before edit, so a malformed file throws here and the stored settings
            // stay unchanged.
            val json = JSONObject(text)
            context.dataStore.edit { it.readJson(json) }
        } catch (e: Exception) {
            Debug.error("reading settings.json failed: $e")
        }
    }

    /** Watch the settings and rewrite settings.json whenever they change. */
    suspend fun saveTo(storage: StorageFolder, root: DocumentFile) {
        // Starting from the file's current text means unchanged settings cause no write on the
        // first emission. lastWritten is only advanced after a successful write, so a failed write
        // is retried on the next change.
        var lastWritten = readSettingsFile(storage, root)
        // collect does not return while the DataStore flow is active, so this call suspends until
        // its coroutine is cancelled.
        context.dataStore.data.collect { prefs ->
            val text = prefs.toJson().toString(2)
            // Text is compared exactly, so this relies on toJson and toString(2) producing the
            // same output for the same preferences.
            if (text == lastWritten) return@collect
            try {
                val file = root.findFile(SETTINGS_FILE)
                    ?: root.createFile("application/json", SETTINGS_FILE)
                if (file != null) {
                    storage.write(file) { it.write(text.toByteArray()) }
                    lastWritten = text
                }
            } catch (e: Exception) {
                Debug.error("writing settings.json failed: $e")
            }
        }
    }

    /** The settings.json in [root], or null when absent or unreadable. */
    private fun readSettingsFile(storage: StorageFolder, root: DocumentFile): String? =
        root.findFile(SETTINGS_FILE)?.takeIf { it.isFile }?.let { file ->
            try {
                storage.open(file).use { it.readBytes().decodeToString() }
            } catch (e: Exception) {
                Debug.error("reading settings.json failed: $e")
                null
            }
        }

    /**
     * Every key in Keys holds a Boolean or String, which JSONObject stores as-is.
     */
    private fun Preferences.toJson(): JSONObject = JSONObject().apply {
        asMap().forEach { (key, value) -> put(key.name, value) }
    }

    /**
     * clear() runs first, so any setting missing from the file falls back to its default in
     * toSettings. Only Boolean and String values are restored. Numbers, arrays and nested objects
     * are skipped. Names are used as they appear in the file, so unknown names are stored too.
     */
    private fun MutablePreferences.readJson(json: JSONObject) {
        clear()
        json.keys().forEach { name ->
            when (val value = json.get(name)) {
                is Boolean -> set(booleanPreferencesKey(name), value)
                is String -> set(stringPreferencesKey(name), value)
            }
        }
    }
}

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
