/*
 * Mirrors navigation state to connected wearables through the Play services Wearable API. enviar
 * throttles calls, refreshes a cached list of connected node ids at most every 30 s, and sends a
 * compact summary from resumo as a message on the nav path. encerrar sends an empty message on the
 * end path to the same cached nodes. enviarConta writes a data item instead, so it does not depend
 * on the node list. Every failure is swallowed silently.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class RelogioPonte {
    public static final String CAMINHO_NAV = "/beerota/nav";
    public static final String CAMINHO_FIM = "/beerota/fim";
    public static final String CAMINHO_CONTA = "/beerota/conta";

    private static final long INTERVALO_MIN_MS = 900;

    private static final long CONFERIR_RELOGIOS_MS = 30_000;

    /**
     * Replaced as a whole by the node-lookup callback and never modified in place. volatile lets
     * the sending thread see the newest list.
     */
    private static volatile List<String> relogios = new ArrayList<>();
    private static volatile long conferidoEm = 0;
    private static volatile long enviadoEm = 0;

    private RelogioPonte() {}

    /**
     * The "em" timestamp makes each put differ from the previous one, so an unchanged summary is
     * still written as a new data item.
     */
    public static void enviarConta(Context ctx, JSONObject resumo) {
        if (ctx == null || resumo == null) return;
        try {
            PutDataMapRequest req = PutDataMapRequest.create(CAMINHO_CONTA);
            req.getDataMap().putString("json", resumo.toString());
            req.getDataMap().putLong("em", System.currentTimeMillis());
            Wearable.getDataClient(ctx.getApplicationContext())
                    .putDataItem(req.asPutDataRequest().setUrgent());
        } catch (Exception ignored) {}
    }

    public static void enviar(Context ctx, JSONObject estado) {
        if (ctx == null || estado == null) return;
        long agora = System.currentTimeMillis();
        // A call within 900 ms of the last accepted one is dropped, not queued. enviadoEm is
        // updated even when no watch turns out to be connected.
        if (agora - enviadoEm < INTERVALO_MIN_MS) return;
        enviadoEm = agora;
        Context a = ctx.getApplicationContext();
        // The node lookup is asynchronous. On the first call the list is still empty and the
        // method returns, so nodes are only reached from a later call.
        conferirRelogios(a);
        if (relogios.isEmpty()) return;
        byte[] bytes = resumo(estado).toString().getBytes(StandardCharsets.UTF_8);
        for (String id : relogios) {
            try {
                Wearable.getMessageClient(ctx).sendMessage(id, CAMINHO_NAV, bytes);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Not throttled, and it uses only the cached list. If no lookup has succeeded yet, nothing is
     * sent.
     */
    public static void encerrar(Context ctx) {
        if (ctx == null) return;
        for (String id : relogios) {
            try {
                Wearable.getMessageClient(ctx).sendMessage(id, CAMINHO_FIM, new byte[0]);
            } catch (Exception ignored) {}
        }
    }

    private static void conferirRelogios(Context a) {
        long agora = System.currentTimeMillis();
        if (agora - conferidoEm < CONFERIR_RELOGIOS_MS) return;
        // Set before the result arrives, so a failed lookup still waits the full 30 s before the
        // next try.
        conferidoEm = agora;
        try {
            Wearable.getNodeClient(a).getConnectedNodes().addOnSuccessListener(nos -> {
                List<String> ids = new ArrayList<>();
                for (Node n : nos) ids.add(n.getId());
                // Runs only on success, so a failed lookup keeps the previous list.
                relogios = ids;
            });
        } catch (Exception ignored) {}
    }

    /**
     * Short keys keep the message small. Missing fields get defaults, and a null estado ends up as
     * an empty object because the exception is swallowed.
     */
    public static JSONObject resumo(JSONObject estado) {
        JSONObject o = new JSONObject();
        try {
            o.put("ativo", estado.optBoolean("ativo", false));
            o.put("m", estado.optInt("ateManobra", 0));
            o.put("t", estado.optString("tipo", ""));
            o.put("d", estado.optString("mod", ""));
            o.put("rua", estado.optString("rua", ""));
            o.put("v", estado.optInt("vel", 0));
            o.put("lim", estado.optInt("limite", 0));
            o.put("ex", estado.optBoolean("excesso", false));
            o.put("cheg", estado.optLong("chegadaMs", 0));
            o.put("rest", estado.optInt("restanteM", 0));
            o.put("rec", estado.optBoolean("recalculando", false));

            // Only tipo, dist and vel of the warning are copied, with defaults of "" and 0.
            JSONObject av = estado.optJSONObject("aviso");
            if (av != null) {
                o.put("av", new JSONObject()
                        .put("tipo", av.optString("tipo", ""))
                        .put("dist", av.optInt("dist", 0))
                        .put("vel", av.optInt("vel", 0)));
            }

            JSONObject grupo = estado.optJSONObject("grupoAviso");
            // The group notice is included only when its text is non-empty.
            if (grupo != null && grupo.optString("texto", "").length() > 0) {
                o.put("grupo", new JSONObject()
                        .put("texto", grupo.optString("texto"))
                        .put("grave", grupo.optBoolean("grave", false)));
            }
        } catch (Exception ignored) {}
        return o;
    }
}
