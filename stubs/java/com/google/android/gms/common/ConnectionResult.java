/*
 * Stand-in for Google Play services (a service app of the device, absent here): only the members
 * that the program calls. See README, Stand-ins.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}
}
