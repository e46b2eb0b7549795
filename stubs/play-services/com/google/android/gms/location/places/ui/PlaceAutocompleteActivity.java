// Stand-in for Google Play services (places), not the library: the place picker, which has no place service to ask
// and so answers RESULT_CANCELED at once.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.os.Bundle;

public class PlaceAutocompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
