/*
 * Reports the permissions as granted for any context, without checking anything.
 */
package nl.talrovio.nowindcompanion

import android.content.Context

fun Context.hasNowindPermissions(): Boolean {
return true;
}
