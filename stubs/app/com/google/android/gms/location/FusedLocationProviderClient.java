/*
 * Stand-in do Google Play services (location): a posição atual vem do LocationManager do Android
 * (a última conhecida, se tiver menos de 2 min; senão a próxima que chegar).
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FusedLocationProviderClient {
    private static final long RECENTE_MS = 120_000;

    private final Context app;

    FusedLocationProviderClient(Context app) { this.app = app; }

    /**
     * The priority argument is never read in this stub, unlike Play services, which uses it to
     * trade accuracy for power.
     */
    @SuppressLint("MissingPermission")
    public Task<Location> getCurrentLocation(int prioridade, CancellationToken cancelar) {
        TaskCompletionSource<Location> fonte = new TaskCompletionSource<>(cancelar);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location melhor = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (melhor == null || l.getTime() > melhor.getTime())) melhor = l;
        }
        if (melhor != null && System.currentTimeMillis() - melhor.getTime() < RECENTE_MS) {
            fonte.trySetResult(melhor);
            return fonte.getTask();
        }
        LocationListener ouvinte = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                lm.removeUpdates(this);
                fonte.trySetResult(l);
            }
        };
        for (String p : lm.getProviders(true))
            lm.requestLocationUpdates(p, 0L, 0f, ouvinte, Looper.getMainLooper());
        cancelar.onCanceledRequested(() -> lm.removeUpdates(ouvinte));
        return fonte.getTask();
    }
}
