/*
 * Keeps proximity fences running on the device from a configuration the web stored in the
 * "beerota_lembrete" preferences. registrar reads that config, keeps the places not marked as
 * recent, and registers fences for the nearest ones. It adds one more fence, the anchor, around
 * the current position; when the device leaves it, the fences are rebuilt from the new position.
 * When a place fence fires, avisar looks up the name, checks podeAvisar against the rules, and
 * posts a notification. registrarAviso then updates the daily count and the per-place timestamp
 * that podeAvisar reads next time.
 */
package br.com.garvavo.beerota;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As cercas do lembrete, rodando no aparelho: com o app fechado o aviso
 * continua chegando. A configuração (lugares, regras, recentes) vem da web;
 * aqui se montam as cercas dos lugares mais próximos, filtrando as visitas
 * recentes, e se guarda a contagem diária de avisos.
 */
public final class LembreteCercas {
    static final String PREFS = "beerota_lembrete";
    static final String TROCA = "beerota-troca";
    /**
     * Includes the anchor, so at most 99 place fences are registered at once.
     */
    private static final int MAX_CERCAS = 100;

    private LembreteCercas() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Concedidas a localização e, na Q+, o «o tempo todo»? */
    static boolean temPermissoes(Context c) {
        // Before Android Q there is no separate background permission, so fine location alone is
        // enough there.
        boolean fina = ContextCompat.checkSelfPermission(c,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fundo = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return fina && fundo;
    }

    static PendingIntent intencao(Context c) {
        Intent it = new Intent(c, LembreteReceiver.class)
            .setAction(LembreteReceiver.ACAO_CERCA)
            .setPackage(c.getPackageName());
        // The request code and intent never change, so every call returns the same PendingIntent,
        // which lets remover and the next registrar remove the fences added earlier.
        return PendingIntent.getBroadcast(c, 83621,
            it,
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /** Distância em metros entre dois pontos (haversine). */
    static double distanciaM(double lat1, double lng1, double lat2, double lng2) {
        // Example: a 0.01° latitude difference at equal longitude gives a ≈ 7.6e-9, and the result
        // is about 1112 m.
        final double R = 6371000;
        double dlat = (lat2 - lat1) * Math.PI / 180;
        double dlng = (lng2 - lng1) * Math.PI / 180;
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
            + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
              * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        return R * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * Guarda a posição e remonta as cercas a partir dela: os lugares não
     * recentes mais próximos e a âncora de remonte em volta da posição.
     */
    static void registrar(Context c, double lat, double lng) {
        SharedPreferences p = prefs(c);
        // If the reminder is switched off or permissions are missing, nothing is stored or
        // changed, and the fences already registered stay as they are.
        if (!p.getBoolean("ligado", false) || !temPermissoes(c)) return;
        // The position is saved before the config is parsed so the boot receiver can rebuild from
        // it even if parsing fails later.
        p.edit().putString("ultima_lat", Double.toString(lat))
            .putString("ultima_lng", Double.toString(lng)).apply();
        try {
            JSONObject cfg = new JSONObject(p.getString("config", "{}"));
            JSONArray lugares = cfg.optJSONArray("lugares");
            JSONObject regras = cfg.optJSONObject("regras");
            // Without a place list the method returns without touching the fences, but the
            // position above is already saved.
            if (lugares == null) return;

            Set<String> recentes = new HashSet<>();
            JSONArray rec = cfg.optJSONArray("recentes");
            // Ids are compared as strings, so a numeric 5 and the text "5" count as the same
            // recent place.
            if (rec != null) for (int i = 0; i < rec.length(); i++) recentes.add(String.valueOf(rec.opt(i)));
            int raioMin = regras != null ? regras.optInt("raio_minimo_m", 150) : 150;

            // monta os candidatos não-recentes, mais próximos primeiro
            List<double[]> ordenados = new ArrayList<>(); // [dist, idx]
            for (int i = 0; i < lugares.length(); i++) {
                JSONObject lg = lugares.getJSONObject(i);
                if (recentes.contains(String.valueOf(lg.opt("id")))) continue;
                // Each entry pairs the distance with the place's index in the array; the index
                // goes through a double and is cast back later.
                ordenados.add(new double[] {
                    distanciaM(lat, lng, lg.getDouble("lat"), lg.getDouble("lng")), i });
            }
            Collections.sort(ordenados, (x, y) -> Double.compare(x[0], y[0]));

            List<Geofence> cercas = new ArrayList<>();
            double maisLonge = 0;
            for (double[] par : ordenados) {
                // The check runs before adding, so the loop stops after 99 place fences.
                if (cercas.size() >= MAX_CERCAS - 1) break; // reserva 1 para a âncora
                JSONObject lg = lugares.getJSONObject((int) par[1]);
                // A place radius below the minimum is raised to it: raio 80 with raio_minimo_m 150
                // gives 150; a place without raio uses the minimum.
                int r = Math.max(raioMin, lg.optInt("raio", raioMin));
                cercas.add(new Geofence.Builder()
                    .setRequestId("lugar-" + lg.opt("id"))
                    .setCircularRegion(lg.getDouble("lat"), lg.getDouble("lng"), r)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setLoiteringDelay(0)
                    .build());
                // Because the list is sorted, this ends as the distance of the farthest place that
                // got a fence.
                maisLonge = Math.max(maisLonge, par[0]);
            }
            // a âncora de remonte: ao sair deste raio, as cercas são montadas
            // de novo a partir da nova posição
            double anc = cercas.isEmpty() ? 15000
                : Math.min(15000, Math.max(1500, maisLonge / 2));
            cercas.add(new Geofence.Builder().setRequestId(TROCA)
                .setCircularRegion(lat, lng, (float) anc)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());

            GeofencingClient cli = LocationServices.getGeofencingClient(c);
            PendingIntent pi = intencao(c);
            GeofencingRequest pedido =
                new GeofencingRequest.Builder()
                    .setInitialTrigger(0)
                    .addGeofences(cercas).build();
            // The add runs in the completion listener, whatever the removal outcome, so the new
            // set replaces the old one instead of overlapping it.
            cli.removeGeofences(pi).addOnCompleteListener(t -> {
                try { cli.addGeofences(pedido, pi); } catch (SecurityException ignore) {}
            });
        } catch (Exception ignore) { /* config ruim: mantém o que está */ }
    }

    static void remover(Context c) {
        try { LocationServices.getGeofencingClient(c).removeGeofences(intencao(c)); }
        catch (Exception ignore) {}
    }

    // ── frequência + espera + silêncio ──

    private static String hoje() {
        // Local date from the default time zone; Locale.US keeps the digits ASCII so stored and
        // computed days compare equal.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Pode avisar agora? Regras da config guardada + espera + limite-dia. */
    static boolean podeAvisar(Context c, String idLugar) {
        try {
            SharedPreferences p = prefs(c);
            JSONObject cfg = new JSONObject(p.getString("config", "{}"));
            JSONObject rg = cfg.optJSONObject("regras");
            if (rg == null) rg = new JSONObject();
            // Reminders are blocked only when "ativo" is present and false; a missing key leaves
            // them on.
            if (rg.has("ativo") && !rg.optBoolean("ativo", true)) return false;

            int hora = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            // Quiet hours default to 22 through 8 when the rules omit them.
            if (RegrasLembrete.emSilencio(hora,
                    rg.optInt("silencio_de", 22), rg.optInt("silencio_ate", 8))) return false;

            String dia = hoje();
            // The stored count only applies if it was written today; a new day starts from zero.
            int avisosHoje = dia.equals(p.getString("dia", "")) ? p.getInt("dia_n", 0) : 0;
            if (RegrasLembrete.limiteDoDiaAtingido(avisosHoje, rg.optInt("limite_dia", 0)))
                return false;

            long agora = System.currentTimeMillis();
            long ultima = p.getLong("aviso_" + idLugar, 0);
            // Waiting time is per place, read from the timestamp registrarAviso stores, with 24
            // hours as the default.
            if (RegrasLembrete.emEspera(agora, ultima, rg.optLong("espera_horas", 24))) return false;

            JSONArray rec = cfg.optJSONArray("recentes");
            // Places marked recent after the fences were built are still refused here.
            if (rec != null) for (int i = 0; i < rec.length(); i++)
                if (idLugar.equals(String.valueOf(rec.opt(i)))) return false;
            return true;
        } catch (Exception e) { return false; }
    }

    static void registrarAviso(Context c, String idLugar) {
        SharedPreferences p = prefs(c);
        String dia = hoje();
        // Same day rule as podeAvisar: the counter restarts at 1 on the first notice of a new day.
        int n = dia.equals(p.getString("dia", "")) ? p.getInt("dia_n", 0) : 0;
        p.edit().putString("dia", dia).putInt("dia_n", n + 1)
            .putLong("aviso_" + idLugar, System.currentTimeMillis()).apply();
    }

    /** Busca o nome do lugar no cache das cercas (para o texto da notificação). */
    static String nomeDoLugar(Context c, String idLugar) {
        try {
            JSONArray ls = new JSONObject(prefs(c).getString("config", "{}")).optJSONArray("lugares");
            if (ls != null) for (int i = 0; i < ls.length(); i++)
                if (idLugar.equals(String.valueOf(ls.getJSONObject(i).opt("id"))))
                    return ls.getJSONObject(i).optString("nome", "");
        } catch (Exception ignore) {}
        // An empty name makes avisar skip the notification.
        return "";
    }

    static final String CANAL_AVISOS = "beerota_avisos";

    /** Cria, se ainda não existe, o canal dos avisos do beeRota. */
    static void garantirCanal(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Channel settings cannot be changed after creation, so an existing channel is left
        // untouched; the id is the same one MainActivity uses for its notices.
        if (nm == null || nm.getNotificationChannel(CANAL_AVISOS) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL_AVISOS, "Avisos do beeRota",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Novidades, convites e respostas da equipe");
        ch.setSound(
            Uri.parse("android.resource://" + c.getPackageName() + "/raw/beerota_aviso"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /** Notificação de proximidade, com link para o local. */
    static void avisar(Context c, String idLugar) {
        String nome = nomeDoLugar(c, idLugar);
        // The cheap name lookup runs first; the rule check only runs for places still in the
        // config.
        if (nome.isEmpty() || !podeAvisar(c, idLugar)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        garantirCanal(c);
        Intent it = new Intent(Intent.ACTION_VIEW,
            Uri.parse("beerota://local/" + idLugar), c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Maps each place to an id from 700000 to 799999, so a repeat for the same place replaces
        // its notification: a hash of 123456789 gives 56789 + 700000 = 756789.
        int id = (Math.abs(idLugar.hashCode()) % 100000) + 700000;
        PendingIntent pi = PendingIntent.getActivity(c, id, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL_AVISOS)
            .setSmallIcon(R.drawable.ic_stat_beerota)
            .setColor(0xFFF2A541)
            .setContentTitle("Você está perto de " + nome)
            .setContentText("Que tal fazer o check-in?")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);
        // If notify throws SecurityException, the notice is not counted and the waiting time is
        // not started.
        try {
            NotificationManagerCompat.from(c).notify(id, b.build());
            registrarAviso(c, idLugar); // conta SÓ depois de entregar de verdade
        } catch (SecurityException ignore) {}
    }
}
