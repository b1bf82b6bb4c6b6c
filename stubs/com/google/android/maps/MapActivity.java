/* Stand-in for Maps v1 MapActivity (com.google.android.maps, no longer served): the Activity that hosts a MapView. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information. */
    protected abstract boolean isRouteDisplayed();
}
