/*
 * Links the platform GPS provider to an OdometroConta that sums driven distance, and reports the
 * tally as a JSObject. ligar replaces the tally for each new start time but registers the listener
 * only once. Each fix passes through guardar into the tally, stamped with wall-clock time minus
 * the fix's age. desligar stops the listener only for the current start, and the tally stays so
 * total can still report it.
 */
package br.com.garvavo.beerota.carro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

/**
 * Odômetro: liga o <em>listener</em> nativo de GPS e acumula a distância a partir de um
 * início, numa {@link OdometroConta}. Tudo fica em memória.
 */
final class Odometro {

    private Odometro() {}

    private static LocationManager gerente;
    private static LocationListener ouvinte;
    private static OdometroConta conta;

    /** Começa uma conta nova a partir de {@code inicioMs} e liga o GPS, se ainda não estiver ligado. */
    static synchronized boolean ligar(Context ctx, double inicioMs) {
        // The tally is reset even when the listener already runs, so a second ligar restarts the
        // distance without registering again.
        conta = new OdometroConta(inicioMs);
        // A single listener is kept; if a check below fails, conta stays set but ouvinte stays
        // null, so total reports ligado false.
        if (ouvinte != null) return true;
        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                CarroDiag.registrar("odômetro: sem permissão de localização");
                return false;
            }
            LocationManager gm = (LocationManager) ctx.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
            if (gm == null || !gm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CarroDiag.registrar("odômetro: o GPS está desligado");
                return false;
            }
            LocationListener l = new LocationListener() {
                @Override public void onLocationChanged(Location loc) { guardar(loc); }
                @Override public void onStatusChanged(String p, int st, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            };
            // Asks for a fix every 1000 ms with no minimum distance, delivered on the main looper;
            // all filtering is left to OdometroConta.
            gm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, l,
                Looper.getMainLooper());
            gerente = gm;
            ouvinte = l;
            CarroDiag.registrar("odômetro: ligado");
            return true;
        } catch (SecurityException se) {
            CarroDiag.registrar("odômetro: a permissão foi negada");
            return false;
        } catch (RuntimeException rt) {
            CarroDiag.excecao("odômetro", rt);
            return false;
        }
    }

    /** Desliga o GPS. {@code inicioMs} evita desligar uma contagem mais nova. */
    static synchronized void desligar(double inicioMs) {
        // Start times match within 1 ms: with conta started at 1000.0, a call with 1000.4 stops
        // the GPS and one with 2000 returns; NaN always stops it.
        if (!Double.isNaN(inicioMs) && conta != null
            && Math.abs(conta.inicioMs - inicioMs) >= 1) {
            // Outra contagem começou depois: esta não é mais a atual.
            return;
        }
        try {
            if (gerente != null && ouvinte != null) {
                gerente.removeUpdates(ouvinte);
            }
        } catch (RuntimeException ignorado) { /* já mortos */ }
        gerente = null;
        ouvinte = null;
        // A conta fica, para o total().
    }

    private static void guardar(Location loc) {
        OdometroConta c;
        // Only the reference is read under the class lock, since ler synchronizes on the tally
        // itself.
        synchronized (Odometro.class) { c = conta; }
        if (loc == null || c == null) return;
        long agoraNa = SystemClock.elapsedRealtimeNanos();
        // Fix age comes from boot-clock nanos: a fix 2500 ms old is stamped now minus 2500, and a
        // negative age is clamped to 0.
        long idadeMs = (agoraNa - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        // A missing accuracy is sent as -1, which the tally rejects.
        c.ler(loc.getLatitude(), loc.getLongitude(),
            loc.hasAccuracy() ? loc.getAccuracy() : -1,
            System.currentTimeMillis() - Math.max(0, idadeMs));
    }

    /** Estado atual da contagem. */
    static synchronized JSObject total() {
        JSObject r = new JSObject();
        r.put("ligado", ouvinte != null);
        OdometroConta c = conta;
        if (c == null) {
            r.put("inicio", 0);
            r.put("km", 0);
            r.put("segundos", 0);
            r.put("leituras", 0);
            return r;
        }
        r.put("inicio", c.inicioMs);
        r.put("km", c.km());
        r.put("segundos", c.segundos());
        r.put("leituras", c.leituras());
        // Only present once some stretch has added distance.
        if (c.ultimoMs() > 0) r.put("ultimo", c.ultimoMs());
        return r;
    }
}
