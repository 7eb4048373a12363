// Stand-in for Google Play services' ConnectionResult: the type handed to a failed connection's
// listener, so the app's code builds and runs under Robolectric (the stand-in client never fails).
package com.google.android.gms.common;

public class ConnectionResult {
}
