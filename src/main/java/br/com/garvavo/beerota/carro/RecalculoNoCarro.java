/*
 * Holds the process-wide state of the recalculation done in the car: its own route and when it was
 * made, the targets and token sent by the app, one Vigia, and the progress up to which lines have
 * been spoken. ligar supplies the Context and doApp supplies targets and token. leitura, called on
 * every position, speaks the lines crossed on the route; when the Vigia approves, it starts pedir.
 * pedir runs a worker thread that tries Mapbox, then the app router, then OSRM, parses the answer
 * with ler and installs it under the class lock. instalar places a ready route directly.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O recálculo no processo do carro: a saída de pista, o "Recalculando", a
 * rota nova e as falas dela. A regra pura está em RecalculoNativo; aqui mora
 * o que precisa de Context, rede e thread.
 * <p>
 * Ordem dos pedidos: a Mapbox (se houver token), depois o roteador do app,
 * por fim o OSRM. Se tudo falhar, o erro vai pro diag.
 */
final class RecalculoNoCarro {
    private RecalculoNoCarro() {}

    /**
     * Volatile because valida, rotaEm() and pedindo() read these without the lock, and the worker
     * thread writes them.
     */
    private static volatile Context contexto;
    private static volatile RecalculoNativo.Rota rota;
    /** Quando a rota nasceu (System.currentTimeMillis). */
    private static volatile long rotaEm;
    private static volatile boolean pedindo;
    private static volatile String token = "";
    private static volatile double[] alvos = new double[0];

    private static final RecalculoNativo.Vigia vigia = new RecalculoNativo.Vigia();
    /** Até onde as falas da rota atual já tocaram. */
    private static double progressoAntes = Double.NaN;
    /** Sobe a cada limpar e instalar: um pedido que já corria não instala a rota velha dele. */
    private static int geracao;

    static void ligar(Context c) {
        // Keeps the application context, which lives as long as the process.
        contexto = c.getApplicationContext();
    }

    /** Recebe do app os alvos (pares lat,lng) e o token da Mapbox. */
    static void doApp(JSONObject o) {
        final JSONArray a = o.optJSONArray("alvos");
        if (a != null) {
            // Drops an odd trailing value (5 values give 4); values that are not numbers become
            // 0.0.
            final int n = a.length() - a.length() % 2;
            final double[] al = new double[n];
            for (int i = 0; i < n; i++) al[i] = a.optDouble(i, 0.0);
            alvos = al;
        }
        // Overwritten on every call, empty when missing, while alvos changes only when the array
        // is present.
        token = o.optString("token", "");
    }

    /** A rota própria, se nasceu depois de {@code resetEm}; senão {@code null}. */
    static RecalculoNativo.Rota valida(long resetEm) {
        final RecalculoNativo.Rota r = rota;
        // A route made at or before the last reset is ignored.
        return (r != null && rotaEm > resetEm) ? r : null;
    }

    /** Quando a rota própria nasceu. */
    static long rotaEm() {
        return rotaEm;
    }

    static boolean pedindo() {
        return pedindo;
    }

    /** Esquece a rota própria, a vigia e os alvos. */
    static synchronized void limpar() {
        // Leaves the token, pedindo and the Vigia's ultimoPedido as they are, so the 20 s throttle
        // carries over a clear.
        geracao++;
        rota = null;
        rotaEm = 0;
        progressoAntes = Double.NaN;
        vigia.foraSeguidas = 0;
        alvos = new double[0];
    }

    /** Chamar a cada posição: fala o que a moto cruzou na rota própria e,
     *  se ela saiu da rota, pede outra. */
    static synchronized void leitura(CarroEstado.Dados dados, Extrapolador.Fixo fixo, long resetEm, long agora) {
        if (dados == null || !dados.ativo || fixo == null) return;
        final RecalculoNativo.Rota r = valida(resetEm);
        double foraM = Double.NaN;
        if (r != null) {
            final RecalculoNativo.Situacao s = RecalculoNativo.situacao(r, fixo.lat, fixo.lng);
            if (s != null) {
                foraM = s.foraM;
                // Progress still advances when voice is off, so turning it on later does not
                // replay a backlog.
                if (!Double.isNaN(progressoAntes) && CarroAjustes.voz) {
                    for (String fala : RecalculoNativo.falasEntre(r, progressoAntes, s.progressoM)) {
                        falar(fala);
                    }
                }
                progressoAntes = s.progressoM;
            }
        } else {
            // Sem rota própria: a distância é medida contra a linha do app.
            final double[] p = Extrapolador.naLinha(dados.linha, fixo.lat, fixo.lng);
            // Without its own route, the distance off the route is measured against the app's line
            // in dados.
            if (p != null) foraM = p[2];
        }
        // No new request while one is running or without at least one target pair.
        if (pedindo || alvos.length < 2) return;
        final boolean estadoVelho = Extrapolador.estadoVelho(resetEm, agora);
        // The Vigia counts readings only while Extrapolador.estadoVelho is true; otherwise its
        // streak resets.
        if (vigia.leitura(estadoVelho, foraM, agora)) pedir(fixo);
    }

    /** Pede a rota NOVA numa thread e a instala quando chegar. */
    private static void pedir(Extrapolador.Fixo fixo) {
        // Set before the thread starts so that readings arriving in the meantime stop at the check
        // in leitura.
        pedindo = true;
        if (CarroAjustes.voz) falar("Recalculando");
        CarroDiag.registrar("recálculo no carro: a moto saiu da rota com o app parado");
        // Snapshot taken so that a doApp or instalar during the request does not mix targets or
        // tokens.
        final double[] al = alvos;
        final String tk = token;
        final int g = geracao;
        new Thread(() -> {
            try {
                // Só manda o rumo com a moto andando.
                final boolean temRumo = fixo.temRumo && fixo.velMs >= 1.5f;
                RecalculoNativo.Rota nova = null;
                if (!tk.isEmpty()) {
                    try {
                        nova = ler(baixar(RecalculoNativo.urlMapbox(
                                fixo.lat, fixo.lng, temRumo, fixo.rumo, al, tk)), true);
                    } catch (Exception e) {
                        CarroDiag.registrar("recálculo no carro: Mapbox falhou (" + e.getMessage() + ")");
                    }
                }
                if (nova == null && contexto != null) {
                    try {
                        nova = ler(pedirAoNosso(contexto, fixo.lat,
                                fixo.lng, temRumo, fixo.rumo, al), false);
                    } catch (Exception e) {
                        CarroDiag.registrar("recálculo no carro: o nosso roteador falhou (" + e.getMessage() + ")");
                    }
                }
                // OSRM is the last try; if it fails, the exception goes to the outer catch, which
                // logs it and leaves the current route in place.
                if (nova == null) {
                    nova = ler(baixar(RecalculoNativo.urlOsrm(
                            fixo.lat, fixo.lng, temRumo, fixo.rumo, al)), false);
                }
                // Route, birth time and progress change together under the lock that leitura and
                // instalar also hold. After a limpar or instalar the answer is stale and dropped.
                synchronized (RecalculoNoCarro.class) {
                    if (g != geracao) return;
                    rota = nova;
                    rotaEm = System.currentTimeMillis();
                    // Começa a ouvir da posição atual, sem repetir o que já passou.
                    RecalculoNativo.Situacao sNasce = RecalculoNativo.situacao(nova, fixo.lat, fixo.lng);
                    // Starting from the current progress keeps lines already behind the rider from
                    // playing. primeiraFala then announces the next maneuver right away.
                    progressoAntes = sNasce != null ? sNasce.progressoM : 0;
                    if (CarroAjustes.voz) falar(RecalculoNativo.primeiraFala(nova, progressoAntes));
                }
                CarroDiag.registrar("recálculo no carro: rota nova com "
                        + nova.manobras.size() + " manobras");
            } catch (Exception e) {
                CarroDiag.registrar("recálculo no carro: sem rota (" + e.getMessage() + ")");
            } finally {
                // Runs on success and failure alike, so requests are never blocked for good.
                pedindo = false;
                CarroEstado.gpsAndou();
            }
        }, "beerota-recalculo").start();
    }

    /** O pedido ao roteador do app (POST /rota/caminho). */
    static String pedirAoNosso(Context contexto, double lat, double lng,
                               boolean temRumo, double rumo, double[] alvos) throws Exception {
        // The body comes from RegrasNoCarro.corpoDoCaminho; pedir parses the answer with ler
        // without voice, so completarFalas supplies the lines.
        return ApiDoCarro.pedir(contexto, "POST", "/rota/caminho",
                RegrasNoCarro.corpoDoCaminho(lat, lng, temRumo, rumo, alvos), 9000);
    }

    /** O mesmo pedido, baixado do OSRM. */
    static String pedirAoOsrm(double lat, double lng, boolean temRumo,
                              double rumo, double[] alvos) throws Exception {
        return baixar(RecalculoNativo.urlOsrm(lat, lng, temRumo, rumo, alvos));
    }

    /** Instala uma rota pronta, com os alvos dela, e zera token e vigia. */
    static synchronized void instalar(RecalculoNativo.Rota r, double[] al,
                                      double lat, double lng) {
        // Clearing the token makes later requests skip Mapbox until doApp sends a token again.
        geracao++;
        rota = r;
        rotaEm = System.currentTimeMillis();
        alvos = al;
        token = "";
        vigia.foraSeguidas = 0;
        RecalculoNativo.Situacao s = RecalculoNativo.situacao(r, lat, lng);
        // Cala as falas que já ficaram pra trás na geometria nova.
        progressoAntes = s != null ? s.progressoM : 0;
    }

    private static void falar(String texto) {
        Context c = contexto;
        // primeiraFala returns "" when there is nothing to say; that case is ignored here.
        if (c == null || texto == null || texto.isEmpty()) return;
        VozNavegacao.de(c).falar(texto);
    }

    /** GET simples, só no worker. */
    private static String baixar(String url) throws Exception {
        final HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        try {
            conexao.setConnectTimeout(8000);
            conexao.setReadTimeout(10000);
            conexao.setRequestProperty("User-Agent", "beeRota-Android");
            final int codigo = conexao.getResponseCode();
            // Any status other than 200 throws, which moves pedir on to the next source.
            if (codigo != 200) throw new IllegalStateException("HTTP " + codigo);
            try (InputStream in = conexao.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            conexao.disconnect();
        }
    }

    /** Parseia uma resposta Directions (Mapbox ou OSRM, mesmo formato) em
     *  RecalculoNativo.Rota. {@code comVoz}: lê as falas de cada step. */
    static RecalculoNativo.Rota ler(String json, boolean comVoz) throws Exception {
        final JSONObject raiz = new JSONObject(json);
        // Both services report success with code "Ok"; any other code becomes the exception
        // message.
        if (!"Ok".equals(raiz.optString("code"))) {
            throw new IllegalStateException(raiz.optString("code", "sem código"));
        }
        // Only the first route is used.
        final JSONObject r = raiz.getJSONArray("routes").getJSONObject(0);
        final JSONArray coords = r.getJSONObject("geometry").getJSONArray("coordinates");
        final double[] linha = new double[coords.length() * 2];
        for (int i = 0; i < coords.length(); i++) {
            final JSONArray p = coords.getJSONArray(i);
            // GeoJSON stores [lng,lat]; the values are flipped into the lat,lng order used by
            // Rota.
            linha[i * 2] = p.getDouble(1);      // lat
            linha[i * 2 + 1] = p.getDouble(0);  // lng
        }
        // Steps of all legs are flattened into one list, so the maneuver positions keep adding up
        // across legs.
        final java.util.List<JSONObject> steps = new ArrayList<>();
        final JSONArray legs = r.getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            final JSONArray ss = legs.getJSONObject(i).getJSONArray("steps");
            for (int k = 0; k < ss.length(); k++) steps.add(ss.getJSONObject(k));
        }
        final int n = steps.size();
        final double[] stepDist = new double[n];
        final String[] stepType = new String[n], stepMod = new String[n], stepName = new String[n];
        final double[][] vozDistM = new double[n][];
        final String[][] vozTexto = new String[n][];
        for (int i = 0; i < n; i++) {
            final JSONObject s = steps.get(i);
            final JSONObject m = s.getJSONObject("maneuver");
            stepDist[i] = s.optDouble("distance", 0);
            stepType[i] = m.optString("type", "");
            stepMod[i] = m.optString("modifier", "");
            stepName[i] = s.optString("name", "");
            // voiceInstructions are read only when comVoz is set (the Mapbox request). Steps
            // without them keep a null entry, which montar skips.
            final JSONArray vi = comVoz ? s.optJSONArray("voiceInstructions") : null;
            if (vi == null) continue;
            vozDistM[i] = new double[vi.length()];
            vozTexto[i] = new String[vi.length()];
            for (int j = 0; j < vi.length(); j++) {
                // distanceAlongGeometry is the distance before the end of the step at which the
                // announcement plays, matching how vozDistM is used.
                vozDistM[i][j] = vi.getJSONObject(j).optDouble("distanceAlongGeometry", 0);
                vozTexto[i][j] = vi.getJSONObject(j).optString("announcement", "");
            }
        }
        final RecalculoNativo.Rota nova = RecalculoNativo.montar(linha, r.optDouble("distance", 0),
                r.optDouble("duration", 0), stepDist, stepType, stepMod, stepName,
                vozDistM, vozTexto);
        // Acrescenta as falas que faltam nas manobras importantes.
        RecalculoNativo.completarFalas(nova);
        return nova;
    }
}
