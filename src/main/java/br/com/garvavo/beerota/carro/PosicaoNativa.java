package br.com.garvavo.beerota.carro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Posição obtida direto do receptor GPS do aparelho, com rumo estimado quando
 * o receptor não o informa, e ajuste do estado do carro a partir desse fixo.
 */
final class PosicaoNativa {

    private static volatile Extrapolador.Fixo ultimo;

    /** Rumo usado sem rota: do GPS em movimento ou estimado pela âncora. */
    private static volatile double rumoSemRota = Double.NaN;
    /** Ponto de referência para estimar o rumo quando o GPS não o informa. */
    private static double ancoraLat = Double.NaN, ancoraLng = Double.NaN;

    static synchronized void ligar(Context ctx) {
        // Runs before the early return, so the recalculation path is switched on at every call,
        // even when the listener already exists or permission is missing.
        RecalculoNoCarro.ligar(ctx);   // o caminho do recálculo nasce junto

        // A non-null listener means updates are already registered, so repeated calls never
        // register a second one.
        if (ouvinte != null) return;
        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                CarroDiag.registrar("gps nativo: sem permissão de localização");
                return;
            }
            LocationManager lm = (LocationManager)
                    ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CarroDiag.registrar("gps nativo: o GPS está desligado");
                return;
            }

            // This local shadows the static field, which is set only after requestLocationUpdates
            // succeeds; if that call throws, the field stays null and a later call tries again.
            LocationListener ouvinte = new LocationListener() {
                @Override public void onLocationChanged(Location loc) { guardar(loc); }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
            };
            // atualizações a cada 1 s, sem distância mínima
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f,
                    ouvinte, Looper.getMainLooper());

            gerente = lm;
            PosicaoNativa.ouvinte = ouvinte;
            CarroDiag.registrar("gps nativo: ligado");
        } catch (SecurityException se) {
            CarroDiag.registrar("gps nativo: a permissão foi negada");
        } catch (RuntimeException t) {
            CarroDiag.excecao("gps nativo", t);
        }
    }

    private PosicaoNativa() {}

    private static LocationManager gerente;
    private static LocationListener ouvinte;

    /**
     * Fields are cleared even if removeUpdates throws. The anchor and bearing are reset too, so
     * the first fix after relinking starts without an anchor.
     */
    static synchronized void desligar() {
        try {
            if (gerente != null && ouvinte != null) gerente.removeUpdates(ouvinte);
        } catch (RuntimeException ignored) {}
        gerente = null; ouvinte = null;
        ultimo = null; rumoSemRota = Double.NaN; ancoraLat = ancoraLng = Double.NaN;
    }

    private static void guardar(Location loc) {
        if (loc == null) return;
        Extrapolador.Fixo f = new Extrapolador.Fixo();
        f.lat = loc.getLatitude();
        f.lng = loc.getLongitude();
        f.velMs = loc.hasSpeed() ? loc.getSpeed() : 0f;
        f.temRumo = loc.hasBearing();
        f.rumo = f.temRumo ? loc.getBearing() : 0f;
        // The timestamp is the wall clock at arrival, not the fix time, and all speed intervals
        // are measured with it.
        f.em = System.currentTimeMillis();
        // -1 marks accuracy as unknown.
        f.precisaoM = loc.hasAccuracy() ? loc.getAccuracy() : -1f;

        // Sem velocidade do receptor: deduz pela distância e pelo tempo
        // desde o fixo anterior.
        Extrapolador.Fixo anterior = ultimo;
        // A positive interval is required, which rules out division by zero and negative time.
        // Example: 30 m in 2000 ms gives 15 m/s.
        if (!loc.hasSpeed() && anterior != null && f.em > anterior.em) {
            f.velMs = (float) (Extrapolador.distanciaM(
                    anterior.lat, anterior.lng, f.lat, f.lng)
                    / ((f.em - anterior.em) / 1000.0));
        }

        // Rumo: do GPS quando vem, senão estimado a partir da âncora.
        if (f.temRumo && f.velMs > 1.5f) {
            // em movimento com rumo do GPS: usa esse rumo e move a âncora
            rumoSemRota = f.rumo;
            // Below 1.5 m/s (5.4 km/h), a GPS bearing is ignored and the anchor stays put, so
            // rumoSemRota keeps its last value.
            ancoraLat = f.lat; ancoraLng = f.lng;
        } else if (!f.temRumo) {
            if (Double.isNaN(ancoraLat)) {
                // primeiro fixo sem rumo: só ancora aqui, sem estimar rumo
                ancoraLat = f.lat; ancoraLng = f.lng;
            } else {
                // já há âncora: estima o rumo pelo deslocamento desde ela
                double rumoEstimado = Extrapolador.rumoPorAncora(
                        ancoraLat, ancoraLng, f.lat, f.lng, f.precisaoM);
                // On NaN the anchor is kept, so the next fix measures its displacement from the
                // same point.
                if (!Double.isNaN(rumoEstimado)) {
                    rumoSemRota = rumoEstimado;
                    // The estimate is written into the fix, so readers of ultimo see temRumo as
                    // true.
                    f.rumo = (float) rumoEstimado; f.temRumo = true;
                    ancoraLat = f.lat; ancoraLng = f.lng;
                }
            }
        }
        // The fix is published only when complete and is never changed afterwards. ajustar
        // compares fixes by identity, so every update must be a new object.
        ultimo = f;

        GpsDoCarro.semApp(loc);

        // toca o CarroEstado pro ciclo já saber que há fixo novo
        CarroEstado.gpsAndou();
    }

    /**
     * Null before the first fix and after desligar.
     */
    static Extrapolador.Fixo ultimo() { return ultimo; }

    /** Define o último fixo diretamente, para testes. */
    static void injetarParaTeste(double lat, double lng, float velMs,
                                 float rumo, long em) {
        // Leaves the anchor and rumoSemRota untouched.
        Extrapolador.Fixo f = new Extrapolador.Fixo();
        f.lat = lat;
        f.lng = lng;
        f.velMs = velMs;
        f.rumo = rumo;
        f.temRumo = true;
        f.em = em;
        ultimo = f;
    }

    // ===== cache do ajuste =====
    // Evita recalcular o mesmo resultado enquanto a base, o fixo e a rota
    // não mudam.

    private static CarroEstado.Dados baseDoCache, baseDoRumo;
    private static Extrapolador.Fixo fixoDoCache, fixoDoRumo;
    private static CarroEstado.Dados resultadoDoCache, rumoDoCache;
    private static long rotaDoCache;

    /**
     * Results are compared by reference and handed out again from the cache, so callers must not
     * modify the returned object. Null base, no position, or neither ativo nor livre returns the
     * base unchanged.
     */
    static synchronized CarroEstado.Dados ajustar(CarroEstado.Dados base, long estadoEm, long agora) {
        if (base == null || !base.temPos || (!base.ativo && !base.livre)) return base;
        Extrapolador.Fixo f = ultimo;

        // Sem rota: a posição, a velocidade e o rumo vêm direto do GPS.
        if (Extrapolador.gpsSemRota(base.livre, base.ativo, f, agora)) {
            if (resultadoDoCache != null && base == baseDoCache && f == fixoDoCache && rotaDoCache == -1) {
                return resultadoDoCache;
            }
            CarroEstado.Dados c = base.copia();
            c.lat = f.lat;
            c.lng = f.lng;
            // Converts m/s to rounded km/h, e.g. 13.9 m/s gives 50.
            c.vel = Math.round(f.velMs * 3.6f);
            if (!Double.isNaN(rumoSemRota)) c.rumo = rumoSemRota;
            // limite 0 means no limit. Otherwise it only counts above limit + 5: with limite 60, a
            // speed of 66 is speeding and 65 is not.
            c.excesso = c.limite > 0 && c.vel > c.limite + 5;
            baseDoCache = base;
            fixoDoCache = f;
            // -1 marks a result of this branch; the other branch stores rotaEm (0 or more).
            rotaDoCache = -1;
            resultadoDoCache = c;
            return c;
        }

        // Unlike the no-route branch, reuse also requires the same route and estadoVelho to be
        // true.
        if (resultadoDoCache != null && base == baseDoCache
                && f == fixoDoCache && rotaDoCache == RecalculoNoCarro.rotaEm()
                && Extrapolador.estadoVelho(estadoEm, agora)) {
            return resultadoDoCache;
        }
        Extrapolador.Resultado r = Extrapolador.ajustar(
                base.lat, base.lng, base.rumo, base.vel,
                base.ateManobra, base.restanteM, base.restanteS,
                estadoEm, f, agora);

        if (r == null) {
            // Sem extrapolação: navegando, ainda tenta atualizar só o rumo.
            double rumoVivo = base.ativo
                    ? Extrapolador.rumoNavegando(base.rumo, f, agora) : Double.NaN;
            if (Double.isNaN(rumoVivo)) return base;
            // The bearing-only result has its own cache so it doesn't evict the main one.
            if (rumoDoCache != null && base == baseDoRumo && f == fixoDoRumo) {
                return rumoDoCache;
            }
            CarroEstado.Dados c = base.copia(); c.rumo = rumoVivo;
            baseDoRumo = base;
            fixoDoRumo = f;
            rumoDoCache = c;
            return c;
        }

        // Parte de uma cópia da base para manter os demais campos.
        CarroEstado.Dados d = base.copia();
        d.lat = r.lat;
        d.lng = r.lng;
        d.rumo = r.rumo;
        d.vel = r.vel;
        d.ateManobra = r.ateManobra;
        d.restanteM = r.restanteM;
        d.restanteS = r.restanteS;
        d.excesso = d.limite > 0 && d.vel > d.limite + 5;

        // Com uma rota válida calculada no carro, a situação nela define
        // linha, manobras e restante.
        RecalculoNativo.Rota navegacaoAtiva = base.ativo ? RecalculoNoCarro.valida(estadoEm) : null;
        RecalculoNativo.Situacao pelaRota = navegacaoAtiva != null
                ? RecalculoNativo.situacao(navegacaoAtiva, r.lat, r.lng) : null;
        if (pelaRota != null) {
            d.linha = pelaRota.linha;
            // Traffic is cleared because the line now comes from the route calculated in the car.
            d.trafego = new int[0];
            d.recalculando = false;
            d.ateManobra = pelaRota.ateManobra;
            d.tipo = pelaRota.proxima != null ? pelaRota.proxima.tipo : "";
            d.mod = pelaRota.proxima != null ? pelaRota.proxima.mod : "";
            d.rua = pelaRota.proxima != null ? pelaRota.proxima.rua : "";
            d.temDepois = pelaRota.depois != null;
            d.depoisTipo = pelaRota.depois != null ? pelaRota.depois.tipo : "";
            d.depoisMod = pelaRota.depois != null ? pelaRota.depois.mod : "";
            d.depoisRua = pelaRota.depois != null ? pelaRota.depois.rua : "";
            d.depoisDist = pelaRota.depoisDist;
            d.restanteM = pelaRota.restanteM;
            d.restanteS = pelaRota.restanteS;
            // Only refreshed when the base already has an arrival time; 0 means none. Example:
            // restanteS 600 gives agora + 600000.
            if (base.chegadaMs > 0) d.chegadaMs = agora + d.restanteS * 1000L;
            baseDoCache = base;
            fixoDoCache = f;
            rotaDoCache = RecalculoNoCarro.rotaEm();
            resultadoDoCache = d;
            return d;
        }

        // Enquanto pede uma rota nova, o estado indica o recálculo.
        if (base.ativo && RecalculoNoCarro.pedindo()) d.recalculando = true;

        // Navegando, avança a linha e o restante pelo trecho andado na rota.
        Extrapolador.NaRota na = base.ativo
                ? Extrapolador.naRota(
                        base.linha, base.trafego,
                        base.lat, base.lng, r.lat, r.lng) : null;
        if (na != null) {
            int anda = (int) Math.round(na.andouM);
            // Clamped at 0 so walking past the maneuver or destination never goes negative.
            d.ateManobra = Math.max(0, base.ateManobra - anda);
            d.restanteM = Math.max(0, base.restanteM - anda);
            // Time scales with the remaining distance: 10000 m/900 s after walking 1000 m gives
            // 9000 m/810 s. A restanteM of 0 keeps the time and avoids division by zero.
            d.restanteS = base.restanteM > 0
                    ? Math.max(0,
                        Math.round(base.restanteS * (d.restanteM / (float) base.restanteM)))
                    : base.restanteS;
            d.linha = na.linha;
            d.trafego = na.trafego;
        }
        // horário de chegada recalculado pelo tempo restante
        if (base.ativo && base.chegadaMs > 0) {
            d.chegadaMs = agora + d.restanteS * 1000L;
        }
        // Stores rotaEm so a new route invalidates the cache.
        baseDoCache = base;
        fixoDoCache = f;
        rotaDoCache = RecalculoNoCarro.rotaEm();
        resultadoDoCache = d;
        return d;
    }
}
