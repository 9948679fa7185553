/*
 * Stand-in do Google Play services (location): guarda as cercas registradas, ouve as posições do
 * LocationManager do Android e, a cada posição, manda a PendingIntent guardada para cada cerca
 * cujo estado dentro/fora mudou (o gatilho inicial como o pedido manda), com os extras que o
 * GeofencingEvent deste stand-in lê.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient implements LocationListener {
    private static GeofencingClient unico;

    private final Context app;
    /** As cercas de cada PendingIntent, com o estado dentro (true) / fora (false) / ainda não sabido. */
    private final Map<PendingIntent, Map<Geofence, Boolean>> registradas = new LinkedHashMap<>();
    private final Map<PendingIntent, Integer> gatilhoInicial = new HashMap<>();
    private boolean ouvindo;

    private GeofencingClient(Context app) { this.app = app; }

    static synchronized GeofencingClient de(Context c) {
        Context app = c.getApplicationContext();
        if (unico == null || unico.app != app) unico = new GeofencingClient(app);
        return unico;
    }

    /**
     * No location-permission check is made in this stub, whereas Play services fails addGeofences
     * when the app lacks location permission.
     */
    @SuppressLint("MissingPermission")
    public synchronized Task<Void> addGeofences(GeofencingRequest pedido, PendingIntent pi) {
        Map<Geofence, Boolean> estado = registradas.computeIfAbsent(pi, k -> new LinkedHashMap<>());
        for (Geofence g : pedido.cercas) {
            estado.keySet().removeIf(v -> v.id.equals(g.id));
            estado.put(g, null);
        }
        gatilhoInicial.put(pi, pedido.gatilhoInicial);
        if (!ouvindo) {
            LocationManager lm = app.getSystemService(LocationManager.class);
            for (String p : lm.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(p)) continue;
                lm.requestLocationUpdates(p, 0L, 0f, this, Looper.getMainLooper());
            }
            ouvindo = true;
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pi) {
        registradas.remove(pi);
        gatilhoInicial.remove(pi);
        if (registradas.isEmpty() && ouvindo) {
            app.getSystemService(LocationManager.class).removeUpdates(this);
            ouvindo = false;
        }
        return Tasks.forResult(null);
    }

    @Override
    public void onLocationChanged(Location l) {
        List<Runnable> envios = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<PendingIntent, Map<Geofence, Boolean>> e : registradas.entrySet()) {
                int inicial = gatilhoInicial.getOrDefault(e.getKey(), 0);
                List<String> entraram = new ArrayList<>(), sairam = new ArrayList<>();
                for (Map.Entry<Geofence, Boolean> c : e.getValue().entrySet()) {
                    Geofence g = c.getKey();
                    float[] d = new float[1];
                    Location.distanceBetween(l.getLatitude(), l.getLongitude(), g.lat, g.lng, d);
                    boolean dentro = d[0] <= g.raio;
                    Boolean antes = c.getValue();
                    c.setValue(dentro);
                    // Na primeira posição só dispara o que o gatilho inicial pede.
                    boolean mudou = antes == null
                        ? (dentro ? (inicial & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                                  : (inicial & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0)
                        : antes != dentro;
                    if (!mudou) continue;
                    // Only enter and exit are ever sent in this stub; Play services can also
                    // report dwell transitions after the loitering delay.
                    int t = dentro ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((g.transicoes & t) == 0) continue;
                    (dentro ? entraram : sairam).add(g.id);
                }
                PendingIntent pi = e.getKey();
                if (!entraram.isEmpty()) envios.add(() -> mandar(pi, Geofence.GEOFENCE_TRANSITION_ENTER, entraram, l));
                if (!sairam.isEmpty()) envios.add(() -> mandar(pi, Geofence.GEOFENCE_TRANSITION_EXIT, sairam, l));
            }
        }
        for (Runnable r : envios) r.run();
    }

    private void mandar(PendingIntent pi, int transicao, List<String> ids, Location l) {
        Intent extras = new Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSICAO, transicao)
            .putExtra(GeofencingEvent.EXTRA_CERCAS, ids.toArray(new String[0]))
            .putExtra(GeofencingEvent.EXTRA_LOCAL, l);
        try { pi.send(app, 0, extras); } catch (PendingIntent.CanceledException ignore) {}
    }
}
