package nl.talrovio.nowindcompanion

import android.content.Context

/**
 * Returns the [NowindApp] instance attached to the application context.
 *
 * This extension provides convenient access to the singleton application object
 * from any [Context] (Activity, Service, or other context instances).
 *
 * @return The [NowindApp] instance.
 */
val Context.nowindApp get() = applicationContext as NowindApp
