/*
 * Searches destinations for the car display by querying two sources at the same time on a shared
 * thread pool, then handing their lists to RegrasNoCarro.resultados. When ApiDoCarro.token is
 * non-empty, the address source is the /busca/enderecos endpoint; otherwise it is the public
 * Photon geocoder. The /lugares/busca place base is queried in every case. Each source turns its
 * JSON into RegrasNoCarro.Destino entries tagged "busca" and skips items without a "lat". buscar
 * waits on both sources against one shared deadline of about six seconds.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Busca de destinos no carro.
 *
 * <p>As fontes rodam EM PARALELO e o cronômetro de 6 s vale para a soma de todas. A combinação
 * dos resultados fica em RegrasNoCarro.
 */
final class BuscaNoCarro {

    /**
     * Cached pool: threads are created as searches need them and idle ones are reused by later
     * searches.
     */
    private static final ExecutorService fila = Executors.newCachedThreadPool();

    private BuscaNoCarro() {}

    /**
     * Busca destinos nas fontes ligadas, em paralelo. Bloqueia até o cronômetro estourar — chame
     * FORA da thread de tela.
     */
    static List<RegrasNoCarro.Destino> buscar(Context context, String query, boolean comProximidade,
            double lat, double lng) {
        String assunto = query == null ? "" : query.trim();
        List<List<RegrasNoCarro.Destino>> vindo = new ArrayList<>();
        // Queries shorter than 3 characters after trimming return an empty list without contacting
        // any source, and null counts as "". For example, " ab " becomes "ab", which has length 2,
        // so the result is empty.
        if (assunto.length() < 3) return new ArrayList<>();
        // Parâmetros de proximidade só quando há posição.
        String prox = comProximidade
            ? String.format(java.util.Locale.US, "&lat=%.4f&lng=%.4f", lat, lng) : "";

        // A non-empty token decides between the logged-in address endpoint and Photon.
        boolean beeRota = !ApiDoCarro.token(context).isEmpty();
        List<Future<List<RegrasNoCarro.Destino>>> fontes = new ArrayList<>();
        if (beeRota) {
            fontes.add(fila.submit(() -> enderecos(context, assunto, prox)));
        } else {
            // Sem login, a fonte de endereços é o Photon (Komoot).
            fontes.add(fila.submit(() -> photon(assunto, comProximidade, lat, lng)));
        }
        // A base de lugares do beeRota entra sempre, somada à fonte acima.
        fontes.add(fila.submit(() -> base(context, assunto, prox)));
        // One deadline covers all sources, so each get waits only for what remains. If the first
        // source takes 4.5 s, the second gets at most about 1.5 s. Math.max keeps the wait at 1 ms
        // or more, even after the deadline.
        long fim = System.currentTimeMillis() + 6000L;
        for (Future<List<RegrasNoCarro.Destino>> futura : fontes) {
            try {
                long falta = Math.max(1, fim - System.currentTimeMillis());
                // Results are collected in submission order, address source first and place base
                // second. A source that failed is simply absent from vindo.
                vindo.add(futura.get(falta, TimeUnit.MILLISECONDS));
            } catch (Exception erro) {
                // Uma fonte lenta não derruba as outras — cancela e segue.
                futura.cancel(true);
                // Timeouts, errors thrown inside a source and interruptions all land here; the log
                // line keeps only the exception class name.
                CarroDiag.registrar("busca do carro: uma fonte falhou (" + erro.getClass().getSimpleName() + ")");
            }
        }
        // The limit 8 is passed along with the collected lists; RegrasNoCarro does the combining.
        return RegrasNoCarro.resultados(vindo, 8);
    }

    private static String cod(String s) {
        // Percent-encodes the query as UTF-8 for use in a URL; if encoding throws, the raw text is
        // used as is.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static List<RegrasNoCarro.Destino> base(Context context, String assunto, String prox)
        throws Exception {
        org.json.JSONArray lugares = new org.json.JSONArray(
            ApiDoCarro.pedir(context, "GET", "/lugares/busca?q=" + cod(assunto) + prox, null, 5000));
        List<RegrasNoCarro.Destino> saida = new ArrayList<>();
        for (int j = 0; j < lugares.length(); j++) {
            org.json.JSONObject l = lugares.optJSONObject(j);
            // Only "lat" is checked, so an item lacking "lng" still passes, and optDouble gives
            // NaN for it.
            if (l == null || !l.has("lat")) continue;
            String cidade = l.optString("cidade", "");
            String uf = l.optString("uf", "");
            String cat = l.optString("categoria", "");
            // Builds the place line from city and state. "Campinas" and "SP" give "Campinas / SP";
            // if only one is present, that one is used; if neither is, the result is "". juntar
            // then prefixes the category, for example "Padaria, Campinas / SP".
            String local = cidade.isEmpty() ? uf : (uf.isEmpty() ? cidade : cidade + " / " + uf);
            String endereco = juntar(cat, local);
            saida.add(new RegrasNoCarro.Destino("busca", l.optString("nome", ""), endereco,
                l.optDouble("lat"), l.optDouble("lng")));
        }
        return saida;
    }

    static List<RegrasNoCarro.Destino> enderecos(Context context, String assunto, String prox)
        throws Exception {
        org.json.JSONObject base = new org.json.JSONObject(
            ApiDoCarro.pedir(context, "GET", "/busca/enderecos?q=" + cod(assunto) + prox, null, 5500));
        // The response must be a JSON object; a missing "itens" array yields an empty list rather
        // than an error.
        org.json.JSONArray arr = base.optJSONArray("itens");
        List<RegrasNoCarro.Destino> saida = new ArrayList<>();
        for (int j = 0; arr != null && j < arr.length(); j++) {
            org.json.JSONObject it = arr.optJSONObject(j);
            if (it == null || !it.has("lat")) continue;
            saida.add(new RegrasNoCarro.Destino("busca",
                it.optString("nome", ""), it.optString("sub", ""),
                it.optDouble("lat"), it.optDouble("lng")));
        }
        return saida;
    }

    static List<RegrasNoCarro.Destino> photon(String assunto, boolean proximidade, double lat, double lng)
        throws Exception {
        // Photon names the longitude "lon", not "lng". The location bias and zoom are only added
        // when proximidade is set, and the result count is limited to 8.
        String url = "https://photon.komoot.io/api/?q=" + cod(assunto) + "&limit=8"
            + (proximidade
                ? String.format(java.util.Locale.US, "&lat=%.4f&lon=%.4f&location_bias_scale=0.6&zoom=12", lat, lng)
                : "");
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        con.setConnectTimeout(4000);
        con.setReadTimeout(4500);
        con.setRequestProperty("User-Agent", "beeRota-Android-Auto");
        try {
            // A non-200 status throws, and buscar treats that as a failed source.
            if (con.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + con.getResponseCode());
            }
            org.json.JSONObject base = new org.json.JSONObject(ApiDoCarro.ler(con.getInputStream()));
            org.json.JSONArray features = base.optJSONArray("features");
            List<RegrasNoCarro.Destino> saida = new ArrayList<>();
            for (int j = 0; features != null && j < features.length(); j++) {
                org.json.JSONObject feature = features.optJSONObject(j);
                org.json.JSONObject prop = feature == null ? null : feature.optJSONObject("properties");
                org.json.JSONObject geom = feature == null ? null : feature.optJSONObject("geometry");
                org.json.JSONArray coord = geom == null ? null : geom.optJSONArray("coordinates");
                if (prop == null || coord == null || coord.length() < 2) continue;
                // City falls back through city, town, village, county and then "".
                String cidade = prop.optString("city", prop.optString("town", prop.optString("village", prop.optString("county", ""))));
                // Name falls back to street, then to the city found above.
                String nome = prop.optString("name", prop.optString("street", cidade));
                String rua = prop.optString("street", "");
                // Blanks street or city when it merely repeats the name. A street hit named "Rua
                // X" with street "Rua X" ends up with only city and state as its subtitle.
                if (rua.equals(nome)) rua = "";
                if (cidade.equals(nome)) cidade = "";
                String local = juntar(cidade, prop.optString("state", ""));
                saida.add(new RegrasNoCarro.Destino("busca", nome, juntar(rua, local),
                    coord.optDouble(1), coord.optDouble(0)));
            }
            return saida;
        } finally {
            // Runs on success, on a non-200 status and on parse errors alike.
            con.disconnect();
        }
    }

    private static String juntar(String a, String b) {
        // Joins two parts with ", ", dropping either when it is null or empty; both empty give "".
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        return (b == null || b.isEmpty()) ? a : a + ", " + b;
    }
}
