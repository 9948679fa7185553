/*
 * Handles the geofence broadcasts registered by LembreteCercas and the boot and package-replaced
 * broadcasts. On boot or update it rebuilds the fences from the last saved position. Leaving the
 * anchor fence rebuilds them from a new position, taken from the event or from a fresh location
 * request. Entering a place fence hands the place id to LembreteCercas.avisar.
 */
package br.com.garvavo.beerota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.List;

/**
 * Recebe a saída da âncora de remonte, a entrada nas cercas dos lugares e o
 * boot/atualização do app, e age em segundo plano — o aviso chega com o app
 * fechado.
 */
public class LembreteReceiver extends BroadcastReceiver {
    static final String ACAO_CERCA = "br.com.garvavo.beerota.LEMBRETE_CERCA";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The application context stays valid after onReceive returns, which the asynchronous
        // location callback below needs.
        Context app = ctx.getApplicationContext();
        String acao = intent.getAction();

        // Boot/atualização: a última posição guardada volta a montar as
        // cercas sem precisar do app aberto
        if (Intent.ACTION_BOOT_COMPLETED.equals(acao)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(acao)) {
            SharedPreferences p = LembreteCercas.prefs(app);
            String lat = p.getString("ultima_lat", null);
            String lng = p.getString("ultima_lng", null);
            if (lat != null && lng != null) {
                // The coordinates were stored with Double.toString, so parsing gives back the same
                // values.
                LembreteCercas.registrar(app,
                    Double.parseDouble(lat), Double.parseDouble(lng));
            }
            // These broadcasts carry no geofence event, so processing ends here.
            return;
        }

        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        // A missing event or one reporting an error is ignored without touching the fences.
        if (ev == null || ev.hasError()) return;
        List<Geofence> gatilhos = ev.getTriggeringGeofences();
        if (gatilhos == null) return;
        int transicao = ev.getGeofenceTransition();

        // One event can carry several fences, so each is handled according to its id and the
        // transition.
        for (Geofence g : gatilhos) {
            String id = g.getRequestId();
            if (LembreteCercas.TROCA.equals(id)
                && transicao == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // trabalho assíncrono: prende o receiver vivo até aqui
                final PendingResult pend = goAsync();
                // The location that triggered the exit is used directly; only when it is missing
                // is a fresh one requested.
                Location perto = ev.getTriggeringLocation();
                if (perto != null) {
                    LembreteCercas.registrar(app, perto.getLatitude(), perto.getLongitude());
                    pend.finish();
                } else {
                    // Without location permission getCurrentLocation throws SecurityException; the
                    // catch still finishes the pending result.
                    try {
                        LocationServices.getFusedLocationProviderClient(app)
                            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                                new CancellationTokenSource().getToken())
                            .addOnCompleteListener(t -> {
                                // On failure or a null location no rebuild happens and the old
                                // fences, anchor included, stay registered.
                                if (t.isSuccessful() && t.getResult() != null) {
                                    Location l = t.getResult();
                                    LembreteCercas.registrar(app, l.getLatitude(), l.getLongitude());
                                }
                                pend.finish();
                            });
                    } catch (SecurityException e) { pend.finish(); }
                }
            } else if (id.startsWith("lugar-")
                && transicao == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // Removes the 6-character "lugar-" prefix: "lugar-42" becomes "42", the id used to
                // look up the name and rules.
                LembreteCercas.avisar(app, id.substring(6));
            }
        }
    }
}
