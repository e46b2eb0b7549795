// Stand-in for Google Play services (GCM instance id), not the library: the token is made from the sender and the app's package.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Scope and extras are ignored, and no IOException is thrown; the library asks a server
        // and throws when that fails.
        return context.getPackageName() + ":" + authorizedEntity;
    }
}
