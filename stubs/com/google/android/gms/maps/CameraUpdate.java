// Stand-in for the Google Play services host's maps CameraUpdate: a camera move, made by CameraUpdateFactory, that the stand-in GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /** Computes the camera after the move from the camera before it and the map's viewport. */
    interface Move {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
