// Stand-in for the Google Play services API's ConnectionResult: the status codes its
// availability check answers with (only SUCCESS is used here).
package com.google.android.gms.common;

/**
 * Unlike the Play services class, nothing here can be built as a result object, and no failure
 * codes are defined.
 */
public final class ConnectionResult {

    /** The services are there and can be used. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
