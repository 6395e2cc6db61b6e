/*
 * Stand-in for Google Play services (a service app of the device, absent here): only the members
 * that the program calls. See README, Stand-ins.
 */
package com.google.android.gms.common.api;

/** Names a service API that a GoogleApiClient is built with. */
public final class Api {
}
