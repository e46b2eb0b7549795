// Stand-in for Google Play services (Firebase), not the library: the token is made from the app's package (its own sender).
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

public class FirebaseInstanceId {

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public String getToken() {
        // Never null here; the library may return null until a token exists.
        return app.getApplicationContext().getPackageName() + ":firebase";
    }
}
