/*
 * Stand-in do Google Play services (location): o pedido de cercas. Só os membros que o beeRota
 * chama.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    final List<Geofence> cercas;
    final int gatilhoInicial;

    private GeofencingRequest(List<Geofence> cercas, int gatilhoInicial) {
        this.cercas = cercas;
        this.gatilhoInicial = gatilhoInicial;
    }

    public static final class Builder {
        private final List<Geofence> cercas = new ArrayList<>();
        /**
         * The default initial trigger here is ENTER alone, unlike Google Play services, whose
         * default is ENTER together with DWELL.
         */
        private int gatilhoInicial = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int t) { gatilhoInicial = t; return this; }

        public Builder addGeofences(List<Geofence> lista) { cercas.addAll(lista); return this; }

        public GeofencingRequest build() {
            if (cercas.isEmpty()) throw new IllegalArgumentException("nenhuma cerca");
            return new GeofencingRequest(new ArrayList<>(cercas), gatilhoInicial);
        }
    }
}
