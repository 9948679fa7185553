/*
 * Stores two destination lists in a private SharedPreferences file, under two keys. The "app" list
 * is replaced whole by guardarDoApp, and the "carro" list grows one destination at a time through
 * lembrar. Both are saved as JSON arrays of objects with id, tipo, nome, detalhe, lat, lng and an
 * optional flat "pontos" array. ler and escrever convert between that JSON and
 * RegrasNoCarro.Destino. lista reads both keys and merges them with RegrasNoCarro.juntar, capped
 * at MAX_LINHAS. Writes use apply, so they reach storage asynchronously.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DestinosDoCarro {

    private static final String PREFS = "beerota_carro_destinos";

    private DestinosDoCarro() {}

    private static SharedPreferences prefs(Context c) {
        // Goes through the application context, so a caller may pass any Context.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void guardarDoApp(Context c, JSONArray lista) {
        // A null list is stored as an empty array, so it also clears the previous app list.
        prefs(c).edit().putString("app", lista == null ? "[]" : lista.toString()).apply();
    }

    static void lembrar(Context c, RegrasNoCarro.Destino destino) {
        // Read-modify-write: the current car list is loaded, RegrasNoCarro.lembrar adds the
        // destination within MAX_RECENTES_DO_CARRO, and the result is written back.
        List<RegrasNoCarro.Destino> atuais = ler(prefs(c).getString("carro", "[]"));
        atuais = RegrasNoCarro.lembrar(atuais, destino, RegrasNoCarro.MAX_RECENTES_DO_CARRO);
        prefs(c).edit().putString("carro", escrever(atuais).toString()).apply();
    }

    static List<RegrasNoCarro.Destino> lista(Context c) {
        SharedPreferences p = prefs(c);
        return RegrasNoCarro.juntar(
                ler(p.getString("app", "[]")),
                ler(p.getString("carro", "[]")),
                RegrasNoCarro.MAX_LINHAS);
    }

    static List<RegrasNoCarro.Destino> ler(String json) {
        List<RegrasNoCarro.Destino> out = new ArrayList<RegrasNoCarro.Destino>();
        try {
            // Null input is treated as an empty array. Any parse error is caught below, and the
            // entries read up to that point are returned.
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Skips non-object entries and objects without both lat and lng, so a bad entry
                // drops only itself.
                if (o == null || !o.has("lat") || !o.has("lng")) continue;
                RegrasNoCarro.Destino d = new RegrasNoCarro.Destino(
                        o.optString("tipo", ""),
                        o.optString("nome", ""),
                        o.optString("detalhe", ""),
                        o.optDouble("lat"),
                        o.optDouble("lng"));
                d.id = o.optString("id", "");
                JSONArray pts = o.optJSONArray("pontos");
                // A "pontos" array with fewer than two entries is ignored. Each entry may be an
                // object with lat/lng or a bare number, and both kinds may be mixed.
                if (pts != null && pts.length() >= 2) {
                    List<Double> coords = new ArrayList<Double>();
                    for (int k = 0; k < pts.length(); k++) {
                        Object v = pts.opt(k);
                        if (v instanceof JSONObject && ((JSONObject) v).has("lat")) {
                            coords.add(((JSONObject) v).optDouble("lat"));
                            coords.add(((JSONObject) v).optDouble("lng"));
                        } else if (v instanceof Number) {
                            coords.add(((Number) v).doubleValue());
                        }
                    }
                    // Cuts an odd count down to even so the values always form lat,lng pairs. For
                    // example, five bare numbers keep the first four, which is two points.
                    d.pontos = new double[coords.size() - coords.size() % 2];
                    for (int k = 0; k < d.pontos.length; k++) d.pontos[k] = coords.get(k);
                }
                out.add(d);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static JSONArray escrever(List<RegrasNoCarro.Destino> lista) {
        JSONArray arr = new JSONArray();
        for (RegrasNoCarro.Destino d : lista) {
            try {
                JSONObject o = new JSONObject()
                        .put("id", d.id)
                        .put("tipo", d.tipo)
                        .put("nome", d.nome)
                        .put("detalhe", d.detalhe)
                        .put("lat", d.lat)
                        .put("lng", d.lng);
                // The polyline is written only when it has at least two points, meaning four
                // doubles.
                if (d.pontos != null && d.pontos.length >= 4) {
                    JSONArray pts = new JSONArray();
                    for (double v : d.pontos) pts.put(v);
                    o.put("pontos", pts);
                }
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr;
    }
}
