/*
 * Stand-in for Google Play Services' ConnectionResult (the version this code calls is not served):
 * the code only receives it in onConnectionFailed, which the stand-in LocationClient never calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
