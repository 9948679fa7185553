/*
 * Stand-in do Google Play services (location) para este repositório: o AAR real só funciona
 * falando com o app Google Play services, que não existe aqui. Só os membros que o beeRota chama.
 */
package com.google.android.gms.location;

/** Uma cerca circular: id, centro, raio e as transições que interessam. */
public final class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String id;
    final double lat, lng;
    final float raio;
    final int transicoes;

    private Geofence(Builder b) {
        id = b.id; lat = b.lat; lng = b.lng; raio = b.raio; transicoes = b.transicoes;
    }

    public String getRequestId() { return id; }

    public static final class Builder {
        private String id;
        private double lat, lng;
        private float raio;
        private int transicoes;

        public Builder setRequestId(String id) { this.id = id; return this; }

        public Builder setCircularRegion(double lat, double lng, float raio) {
            this.lat = lat; this.lng = lng; this.raio = raio; return this;
        }

        public Builder setExpirationDuration(long ms) { return this; }

        public Builder setTransitionTypes(int t) { transicoes = t; return this; }

        public Builder setLoiteringDelay(int ms) { return this; }

        public Geofence build() {
            if (id == null || raio <= 0 || transicoes == 0)
                throw new IllegalArgumentException("cerca sem id, raio ou transição");
            return new Geofence(this);
        }
    }
}
