package nl.talrovio.nowindcompanion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A thread-safe bounded log of MSX messages backed by a ring buffer.
 *
 * Provides O(1) ordered addition and a Flow representing the update count.
 */
internal class MessageLog(private val capacity: Int = MAX_MESSAGES) {
    private val buffer = arrayOfNulls<String>(capacity)
    private var start = 0
    private var count = 0

    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    /**
     * Add a message and increment version to notify observers.
     */
    fun add(message: String) {
        synchronized(this) {
            if (count < capacity) {
                buffer[(start + count) % capacity] = message
                count++
            } else {
                // When the buffer is full, the oldest slot is overwritten and start advances. With
                // capacity 3 and 4 adds, the order is slots 1, 2, 0.
                buffer[start] = message
                start = (start + 1) % capacity
            }
            // The version increases on every add, even when the count stays at capacity.
            _version.value = _version.value + 1
        }
    }

    /**
     * Get a thread-safe snapshot of the current messages in order.
     */
    @Synchronized
    fun snapshot(): List<String> =
        List(count) { i -> buffer[(start + i) % capacity]!! }
}
