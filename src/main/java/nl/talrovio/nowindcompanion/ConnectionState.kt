/*
 * Lists the connection states, each with the text shown to the user.
 */
package nl.talrovio.nowindcompanion

enum class ConnectionState(val label: String) {
    Stopped("Stopped"),
    NoUsbHost("USB host not supported"),
    Searching("Searching for interface"),
    OpenFailed("Could not open interface"),
    Hosting("Connected"),
}
