package nl.talrovio.nowindcompanion

import android.media.AudioManager
import android.media.ToneGenerator

/** I/O click, soft and short, 0.03s; returns once it has played. */
@Throws(InterruptedException::class)
fun io_beep() {
    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    tone.startTone(58, 30)

    // Blocks for the tone's 30 ms so release does not cut the tone off.
    try {
        Thread.sleep(30)
    } finally {
        tone.release()
    }
}

/** Beep, 0.06s; returns once it has played. */
@Throws(InterruptedException::class)
fun msx_beep() {
    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
    tone.startTone(28, 60)

    // Blocks for the 60 ms tone before releasing it.
    try {
        Thread.sleep(60)
    } finally {
        tone.release()
    }
}
