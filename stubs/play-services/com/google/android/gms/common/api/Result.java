// Stand-in for Google Play services (base), not the library.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
