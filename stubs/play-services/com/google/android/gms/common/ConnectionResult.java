// Stand-in for Google Play services (base), not the library: the stand-in client never fails, so this is never handed out.
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here; the library has many more codes.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
