/*
 * Stand-in do Google Play services (location): os clientes de cerca e de posição, feitos sobre o
 * LocationManager do próprio Android (no Robolectric, o ShadowLocationManager dá as posições).
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static GeofencingClient getGeofencingClient(Context c) {
        return GeofencingClient.de(c);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context c) {
        return new FusedLocationProviderClient(c.getApplicationContext());
    }
}
