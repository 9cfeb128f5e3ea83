/*
 * Collects response bytes as ints in a queue, then GetResponse copies them into a byte array and
 * empties the queue. Values go in as single ints, lists, 16-bit words or blocks wrapped in their
 * marker.
 */
package nl.talrovio.nowindcompanion

import java.util.LinkedList

class ResponseQueue(private val queue: LinkedList<Int> = LinkedList()) {

    fun clear() {
        queue.clear()
    }

    fun addHeader() {
        // Add the response header to the queue
        add(listOf(0xFF, 0xAF, 0x05))
    }

    fun add(value: Int) {
        queue.add(value)
    }

    fun add16(value: Int) {
        // Little-endian order: 0x1234 is stored as 0x34, then 0x12.
        queue.add(value and 0xFF)
        queue.add((value / 256) and 0xFF)
    }

    fun addBlock(dataBlock: DataBlock) {
        add(dataBlock.marker)
        add(dataBlock.data)
        add(dataBlock.marker)
    }

    fun add(data: List<Int>) {
        for (elem in data) {
            queue.add(elem)
        }
    }

    fun size(): Int {
        return queue.size
    }

    fun GetResponse(): ByteArray {
        val ba = ByteArray(queue.size)
        for (i in 0 until queue.size)
            // toByte keeps only the low 8 bits, so 0xFF becomes -1.
            ba[i] = queue[i].toByte()

        queue.clear()
        return ba
    }
}
