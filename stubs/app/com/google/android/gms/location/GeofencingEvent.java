/*
 * Stand-in do Google Play services (location): lê de volta o evento que o GeofencingClient deste
 * stand-in põe nos extras da PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSICAO = "gms.cerca.transicao";
    static final String EXTRA_CERCAS = "gms.cerca.ids";
    static final String EXTRA_LOCAL = "gms.cerca.local";

    private final int transicao;
    private final List<Geofence> gatilhos;
    private final Location local;

    private GeofencingEvent(int transicao, List<Geofence> gatilhos, Location local) {
        this.transicao = transicao;
        this.gatilhos = gatilhos;
        this.local = local;
    }

    /** null quando a intent não traz um evento de cerca. */
    public static GeofencingEvent fromIntent(Intent it) {
        if (it == null || !it.hasExtra(EXTRA_TRANSICAO)) return null;
        List<Geofence> gatilhos = new ArrayList<>();
        String[] ids = it.getStringArrayExtra(EXTRA_CERCAS);
        if (ids != null) for (String id : ids) {
            gatilhos.add(new Geofence.Builder().setRequestId(id)
                .setCircularRegion(0, 0, 1).setTransitionTypes(1).build());
        }
        return new GeofencingEvent(it.getIntExtra(EXTRA_TRANSICAO, -1), gatilhos,
            it.getParcelableExtra(EXTRA_LOCAL));
    }

    /**
     * In this stub an error means only a missing transition extra, and there is no getErrorCode,
     * which Play services offers.
     */
    public boolean hasError() { return transicao < 0; }

    public int getGeofenceTransition() { return transicao; }

    public List<Geofence> getTriggeringGeofences() { return gatilhos; }

    public Location getTriggeringLocation() { return local; }
}
