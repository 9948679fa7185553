/*
 * Turns an Android location fix into free-driving state in CarroEstado, but only when EstadoVelho
 * says the app is quiet and no navigation is marked active. The heading lives in a static field
 * and changes only when the fix has a bearing and speed above 1.5 m/s, so when the car stops the
 * last heading is kept. Speed is converted from m/s to km/h.
 */
package br.com.garvavo.beerota.carro;

import android.location.Location;

import org.json.JSONObject;

final class GpsDoCarro {

    private static double rumo = 0;

    private GpsDoCarro() {}

    static void semApp(Location loc) {
        if (loc == null) return;
        long agora = System.currentTimeMillis();
        if (!EstadoVelho.usarGpsSemApp(agora, CarroEstado.jsEm(), CarroEstado.ativoAgora())) return;

        if (loc.hasBearing() && loc.getSpeed() > 1.5f) rumo = loc.getBearing();

        try {
            JSONObject o = new JSONObject();
            o.put("ativo", false);
            o.put("livre", true);
            o.put("lat", loc.getLatitude());
            o.put("lng", loc.getLongitude());
            o.put("rumo", rumo);
            o.put("vel", Math.round(loc.hasSpeed() ? loc.getSpeed() * 3.6f : 0));
            if (loc.hasAltitude()) o.put("alt", Math.round(loc.getAltitude()));
            CarroEstado.atualizar(o);
        } catch (Exception ignored) {}
    }
}
