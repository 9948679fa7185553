/*
 * Keeps a home-screen widget in step with an account JSON held in private SharedPreferences.
 * guardar stores the account and broadcasts an update to every placed widget. onUpdate draws from
 * the cache at once, then fetches /widget on a background thread and redraws if the cache changed.
 * Two keys are shared: "conta" holds the account and "ultimo" the last server response. desenhar
 * reads both, and montar turns them into RemoteViews using the labels and colours from Textos.
 */
package br.com.garvavo.beerota.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import br.com.garvavo.beerota.R;
import br.com.garvavo.beerota.carro.RelogioPonte;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetBeeRota extends AppWidgetProvider {

    /**
     * Preferences file name used by every read and write, so all methods see the same "conta" and
     * "ultimo".
     */
    static final String PREFS = "beerota_widget";

    // ─── entrada do app: guarda a conta e manda atualizar ───────────────────

    public static void guardar(Context c, JSONObject conta) {
        SharedPreferences.Editor ed = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("conta", conta.toString());
        // When the token is missing or empty, the cached response is dropped, so a later login
        // starts from the loading text rather than the earlier data.
        if (conta.optString("token", "").isEmpty()) ed.remove("ultimo");
        // apply updates the in-memory preferences immediately, so the redraw triggered next
        // already sees the new account.
        ed.apply();
        atualizarTodos(c);
        // espelha a mesma conta no relógio
        RelogioPonte.enviarConta(c, conta);
    }

    static void atualizarTodos(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WidgetBeeRota.class));
        // With no widget placed there is nothing to redraw, so no broadcast is sent.
        if (ids == null || ids.length == 0) return;
        // An explicit broadcast to this provider carrying every widget id makes Android call
        // onUpdate for all of them.
        c.sendBroadcast(new Intent(c, WidgetBeeRota.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    // ─── ciclo do Android ───────────────────────────────────────────────────

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // primeiro sem rede: mostra o que tiver e atualiza em seguida
        desenhar(context, appWidgetManager, appWidgetIds);

        // goAsync keeps the receiver alive after onUpdate returns; finish must run on every path,
        // hence the finally.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The thread outlives this call, so it holds the application context rather than the
        // receiver's.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Redraws only when buscar reports a change, which happens on a 200 or a 401.
                if (buscar(app)) desenhar(app, appWidgetManager, appWidgetIds);
            } finally {
                pending.finish();
            }
        }).start();
    }

    // ─── rede + estado ──────────────────────────────────────────────────────

    static JSONObject lerJson(SharedPreferences sp, String chave) {
        try {
            String s = sp.getString(chave, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception ignored) {}
        return null;
    }

    /** Busca /widget e guarda. true = redesenhar. */
    static boolean buscar(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject conta = lerJson(sp, "conta");
        // With no account or an empty token, no request is made and nothing is redrawn.
        if (conta == null || conta.optString("token", "").isEmpty()) return false;

        HttpURLConnection con = null;
        try {
            String url = conta.optString("api") + "/widget";
            // isNull is true for a missing key or a JSON null, so both coordinates are needed; lat
            // -23.5 and lng -46.6 give "/widget?lat=-23.5&lng=-46.6".
            if (!conta.isNull("lat") && !conta.isNull("lng"))
                url += "?lat=" + conta.optDouble("lat") + "&lng=" + conta.optDouble("lng");

            con = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read limits are separate, 8 seconds each.
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Authorization", "Bearer " + conta.optString("token"));
            con.setRequestProperty("X-Beerota-App", conta.optString("chave"));

            int status = con.getResponseCode();
            // A refused token clears the cache but returns true; the account still has a token, so
            // montar shows "Abrindo o tempo…".
            if (status == 401) {
                // token recusado: apaga o último dado
                sp.edit().remove("ultimo").apply();
                return true;
            }
            // Any other status keeps the old cache and skips the redraw.
            if (status != 200) return false;  // fica o que já estava

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = con.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Parsing happens only after the whole body is read; a parse failure lands in the
            // catch without touching the cache.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            sp.edit().putString("ultimo", json.toString()).apply();
            return true;
        } catch (Exception e) {
            return false;        // falha: não estraga o que já estava na tela
        } finally {
            if (con != null) con.disconnect();
        }
    }

    static void desenhar(Context c, AppWidgetManager mgr, int[] ids) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One RemoteViews is built and pushed to every id.
        RemoteViews v = montar(c, lerJson(sp, "conta"), lerJson(sp, "ultimo"));
        for (int id : ids) mgr.updateAppWidget(id, v);
    }

    // ─── visual ─────────────────────────────────────────────────────────────

    static PendingIntent abrir(Context c, String caminho, int codigo) {
        // setPackage limits resolution to this app's own activities.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(caminho))
                .setPackage(c.getPackageName())     // só o próprio app
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Distinct request codes (1 and 2) keep the two PendingIntents separate.
        return PendingIntent.getActivity(c, codigo, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static RemoteViews montar(Context c, JSONObject conta, JSONObject ultimo) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_beerota);
        boolean logado = conta != null && !conta.optString("token", "").isEmpty();
        JSONObject tempo = ultimo == null ? null : ultimo.optJSONObject("tempo");

        // o quadro todo abre o mapa
        v.setOnClickPendingIntent(R.id.widget_raiz, abrir(c, "beerota://tela/mapa", 1));

        // Three states: logged out shows the login prompt, logged in without a cache shows
        // loading, and otherwise the data is shown. The side panel is hidden in the first two.
        if (!logado || ultimo == null) {
            v.setTextViewText(R.id.widget_icone, "");
            v.setTextViewText(R.id.widget_temp, "");
            v.setTextViewText(R.id.widget_nota, logado ? "Abrindo o tempo…" : "Entre no beeRota");
            v.setTextColor(R.id.widget_nota, Textos.CINZA);
            v.setTextViewText(R.id.widget_aviso,
                    logado ? "" : "para ver o tempo e os seus pontos");
            v.setViewVisibility(R.id.widget_lado, View.GONE);
        } else {
            // Without "tempo" in the response the weather fields stay empty, yet points and rank
            // are still shown.
            JSONObject agora = tempo == null ? null : tempo.optJSONObject("agora");
            v.setTextViewText(R.id.widget_icone, agora == null ? "" : Textos.icone(agora.optString("ic")));
            // optInt truncates, so a temp of 23.7 shows as "23°"; a missing temp shows "0°".
            v.setTextViewText(R.id.widget_temp, agora == null ? "" : agora.optInt("temp") + "°");

            String nota = tempo == null ? "" : tempo.optString("nota", "");
            v.setTextViewText(R.id.widget_nota, tempo == null ? "Sem a sua localização" : Textos.nota(nota));
            // An empty or unknown nota falls to the amber colour and the "Rodar com atenção" text.
            v.setTextColor(R.id.widget_nota, Textos.corDaNota(nota));
            v.setTextViewText(R.id.widget_aviso,
                    tempo == null ? "abra o app no mapa" : Textos.aviso(tempo));

            v.setViewVisibility(R.id.widget_lado, View.VISIBLE);
            v.setTextViewText(R.id.widget_pontos, String.valueOf(ultimo.optInt("pontos", 0)));
            v.setTextViewText(R.id.widget_posicao, Textos.posicao(ultimo));
        }

        // The "casa" flag picks both the button label and its link.
        boolean casa = conta != null && conta.optBoolean("casa", false);
        v.setTextViewText(R.id.widget_botao, casa ? "⌂  Ir para casa" : "Rolês perto");
        v.setOnClickPendingIntent(R.id.widget_botao,
                abrir(c, casa ? "beerota://casa" : "beerota://tela/roles", 2));
        return v;
    }

    /** Textos e cores do widget. */
    public static final class Textos {
        /**
         * ARGB values with full alpha, as setTextColor expects.
         */
        static final int VERDE = 0xFF3FB950;
        static final int AMBAR = 0xFFF2A541;
        static final int ROSA = 0xFFE86A8A;
        static final int CINZA = 0xFF9C9CA1;

        /**
         * Anything other than "bom" or "ruim", including null or "", gets the default text.
         */
        public static String nota(String n) {
            if ("bom".equals(n)) return "Bom pra rodar";
            if ("ruim".equals(n)) return "Melhor ficar";
            return "Rodar com atenção";
        }

        public static int corDaNota(String n) {
            if ("bom".equals(n)) return VERDE;
            if ("ruim".equals(n)) return ROSA;
            return AMBAR;
        }

        public static String icone(String id) {
            // Switching on a null String throws, so null is mapped to "", which then reaches the
            // default branch.
            if (id == null) id = "";
            switch (id) {
                case "sol":          return "\u2600\ufe0f";
                case "lua":          return "\ud83c\udf19";
                case "parcial":      return "\u26c5";
                case "lua_parcial":  return "\ud83c\udf19";
                case "chuva":        return "\ud83c\udf27\ufe0f";
                case "chuva_forte":  return "\ud83c\udf27\ufe0f";
                case "chuva_fraca":  return "\ud83c\udf26\ufe0f";
                case "garoa":        return "\ud83c\udf26\ufe0f";
                case "trovoada":     return "\u26c8\ufe0f";
                case "neblina":      return "\ud83c\udf2b\ufe0f";
                default:             return "\u2601\ufe0f";   // qualquer outro nome
            }
        }

        /** Aviso do servidor quando há; senão os próximos dias. */
        public static String aviso(JSONObject t) {
            String a = t.optString("aviso", "");
            // A JSON null can come back as the text "null", so that counts as no notice.
            if (!a.isEmpty() && !"null".equals(a)) return a;
            JSONArray dias = t.optJSONArray("dias");
            StringBuilder sb = new StringBuilder();
            // começa no segundo dia
            for (int i = 1; dias != null && i < dias.length(); i++) {
                JSONObject d = dias.optJSONObject(i);
                // Non-object entries are skipped without adding a separator.
                if (d == null) continue;
                if (sb.length() > 0) sb.append("  ·  ");
                sb.append(d.optString("d").toLowerCase()).append(' ')
                  .append(d.optInt("max")).append('°');
                if (d.optInt("chuva") >= 50) sb.append(" chuva");
            }
            return sb.toString();
        }

        /** Posição no ranking do mês. */
        public static String posicao(JSONObject u) {
            // A missing or null rank gives empty text; a rank of 3 gives "3º no mês".
            if (u.isNull("posicao_mes")) return "";
            return u.optInt("posicao_mes") + "º no mês";
        }
    }
}
