/*
 * Wraps a HostState as a zero-argument function value whose invoke calls resetStats on it.
 */
package nl.talrovio.nowindcompanion.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import nl.talrovio.nowindcompanion.HostState

private class ResetStatsReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        HostState::class.java,
        "resetStats",
        "resetStats()V",
        0,
    ),
    () -> Any? {
    /**
     * The cast fails unless the receiver is a HostState.
     */
    override fun invoke() {
        (receiver as HostState).resetStats()
    }
}
