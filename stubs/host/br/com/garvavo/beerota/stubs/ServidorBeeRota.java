/*
 * Stand-in do servidor do beeRota (a API que o app e o carro chamam), para rodar aqui sem a rede:
 * HTTPS só em 127.0.0.1, certificado próprio para localhost/127.0.0.1 (stubs/host/servidor.p12),
 * respondendo a partir de stubs/host/dados.json e contando as navegações grátis em memória.
 * Caminhos: GET /widget, GET /lugares/busca, GET /busca/enderecos, POST /rota/caminho,
 * POST /{eu|carro}/nav-gratis/{iniciar|contar|sincronizar}, GET /tiles/{z}/{x}/{y}.pbf (as tiles
 * vetoriais da área de teste, ver MapaFalso); com uma pasta de arquivos, qualquer
 * outro GET serve o arquivo de mesmo caminho dentro dela (os pacotes web e o APK do carro).
 *
 * Sozinho: mvn -q exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=br.com.garvavo.beerota.stubs.ServidorBeeRota -Dexec.args=8443
 */
package br.com.garvavo.beerota.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorBeeRota implements AutoCloseable {
    static final String PASTA = "stubs/host/";
    static final char[] SENHA = "beerota".toCharArray();
    /** Navegações grátis por aparelho (ou conta). */
    static final int GRATIS = 3;
    /** Velocidade média das rotas calculadas: 40 km/h. */
    static final double VELOCIDADE_MS = 40 / 3.6;

    private final HttpsServer http;
    private final JSONObject dados;
    private final Map<String, Integer> usos = new HashMap<>();
    private final Set<String> viagens = new HashSet<>();
    private File arquivos;
    private final MapaFalso mapa = new MapaFalso();

    /** Serve também os arquivos desta pasta. */
    public ServidorBeeRota(int porta, File arquivos) throws Exception {
        this(porta);
        this.arquivos = arquivos;
    }

    public ServidorBeeRota(int porta) throws Exception {
        dados = new JSONObject(new String(Files.readAllBytes(Paths.get(PASTA + "dados.json")),
            StandardCharsets.UTF_8));
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(contexto()));
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        ServidorBeeRota s = new ServidorBeeRota(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("servidor do beeRota em " + s.base());
        Thread.currentThread().join();
    }

    public String base() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    @Override
    public void close() { http.stop(0); }

    private static SSLContext contexto() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(PASTA + "servidor.p12")) { ks.load(in, SENHA); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, SENHA);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Faz esta JVM confiar no certificado do stand-in (o que um aparelho faria pela CA). */
    public static void confiar() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto().getSocketFactory());
    }

    // ── pedidos ──

    private void atender(HttpExchange t) {
        try {
            String caminho = t.getRequestURI().getPath();
            Map<String, String> q = consulta(t.getRequestURI().getRawQuery());
            String auth = t.getRequestHeaders().getFirst("Authorization");
            JSONObject conta = conta(auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
            String corpo = ler(t.getRequestBody());
            if (caminho.equals("/widget")) {
                if (conta == null) { responder(t, 401, new JSONObject().put("code", "sem_login")); return; }
                responder(t, 200, widget(conta, q));
            } else if (caminho.equals("/lugares/busca")) {
                responder(t, 200, buscar(dados.getJSONArray("lugares"), q));
            } else if (caminho.equals("/busca/enderecos")) {
                if (conta == null) { responder(t, 401, new JSONObject().put("code", "sem_login")); return; }
                responder(t, 200, new JSONObject().put("itens", buscar(dados.getJSONArray("enderecos"), q)));
            } else if (caminho.equals("/rota/caminho") && "POST".equals(t.getRequestMethod())) {
                responder(t, 200, rota(new JSONObject(corpo).getJSONArray("pontos")));
            } else if (caminho.matches("/(eu|carro)/nav-gratis/(iniciar|contar|sincronizar)")) {
                navGratis(t, caminho, conta, new JSONObject(corpo));
            } else if (caminho.matches("/tiles/\\d+/\\d+/\\d+\\.pbf")) {
                String[] zxy = caminho.substring(7, caminho.length() - 4).split("/");
                byte[] b = mapa.tile(Integer.parseInt(zxy[0]), Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]));
                if (b == null) { responder(t, 404, new JSONObject().put("code", "fora_do_mapa")); return; }
                t.sendResponseHeaders(200, b.length);
                t.getResponseBody().write(b);
                t.close();
            } else if (arquivos != null && "GET".equals(t.getRequestMethod())
                    && new File(arquivos, caminho).isFile() && !caminho.contains("..")) {
                byte[] b = Files.readAllBytes(new File(arquivos, caminho).toPath());
                t.sendResponseHeaders(200, b.length);
                t.getResponseBody().write(b);
                t.close();
            } else {
                responder(t, 404, new JSONObject().put("code", "rest_no_route"));
            }
        } catch (Exception e) {
            try { responder(t, 400, new JSONObject().put("code", "pedido_ruim").put("message", String.valueOf(e))); }
            catch (Exception ignorar) {}
        }
    }

    private JSONObject conta(String token) throws Exception {
        JSONArray cs = dados.getJSONArray("contas");
        for (int i = 0; i < cs.length(); i++)
            if (!token.isEmpty() && token.equals(cs.getJSONObject(i).getString("token"))) return cs.getJSONObject(i);
        return null;
    }

    /** Pontos da conta, posição no ranking do mês e o tempo do lugar mais perto. */
    private JSONObject widget(JSONObject conta, Map<String, String> q) throws Exception {
        JSONArray cs = dados.getJSONArray("contas");
        int posicao = 1;
        for (int i = 0; i < cs.length(); i++)
            if (cs.getJSONObject(i).getInt("pontos") > conta.getInt("pontos")) posicao++;
        JSONObject r = new JSONObject().put("pontos", conta.getInt("pontos")).put("posicao_mes", posicao);
        if (q.containsKey("lat") && q.containsKey("lng")) {
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
            JSONObject perto = null;
            JSONArray ls = dados.getJSONArray("lugares");
            for (int i = 0; i < ls.length(); i++) {
                JSONObject l = ls.getJSONObject(i);
                if (perto == null || metros(lat, lng, l) < metros(lat, lng, perto)) perto = l;
            }
            r.put("tempo", perto.getJSONObject("tempo"));
        }
        return r;
    }

    /** Os itens cujo nome contém a busca, sem acento nem caixa; os mais perto primeiro. */
    private static JSONArray buscar(JSONArray todos, Map<String, String> q) throws Exception {
        String busca = simples(q.getOrDefault("q", ""));
        List<JSONObject> achados = new ArrayList<>();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject l = todos.getJSONObject(i);
            if (!busca.isEmpty() && simples(l.getString("nome") + " " + l.optString("cidade")
                    + " " + l.optString("sub")).contains(busca)) achados.add(l);
        }
        if (q.containsKey("lat") && q.containsKey("lng")) {
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
            achados.sort((a, b) -> Double.compare(metros(lat, lng, a), metros(lat, lng, b)));
        }
        JSONArray r = new JSONArray();
        for (JSONObject l : achados) {
            JSONObject c = new JSONObject(l.toString());
            c.remove("tempo");
            r.put(c);
        }
        return r;
    }

    /**
     * A rota pelos pontos, em ordem, em linha reta entre eles (um vértice a cada ~50 m), no
     * formato Directions: saída, uma curva em cada alvo do meio (lado tirado dos rumos), chegada.
     */
    static JSONObject rota(JSONArray pontos) throws Exception {
        if (pontos.length() < 2) return new JSONObject().put("code", "NoRoute");
        JSONArray coords = new JSONArray(), passos = new JSONArray();
        double total = 0;
        for (int i = 0; i + 1 < pontos.length(); i++) {
            double[] a = ponto(pontos, i), b = ponto(pontos, i + 1);
            double d = metros(a[0], a[1], b[0], b[1]);
            int partes = Math.max(1, (int) Math.ceil(d / 50));
            for (int k = (i == 0 ? 0 : 1); k <= partes; k++) {
                double f = (double) k / partes;
                coords.put(new JSONArray().put(a[1] + (b[1] - a[1]) * f).put(a[0] + (b[0] - a[0]) * f));
            }
            // Each maneuver here carries only a type, a location and, for turns, a modifier. In
            // the OSRM and Mapbox Directions formats, every maneuver also gives bearing_before and
            // bearing_after.
            JSONObject manobra = new JSONObject().put("location", new JSONArray().put(a[1]).put(a[0]));
            if (i == 0) {
                manobra.put("type", "depart");
            } else {
                double[] antes = ponto(pontos, i - 1);
                manobra.put("type", "turn").put("modifier",
                    lado(rumo(antes, a), rumo(a, b)));
            }
            // One step covers the whole straight stretch between two targets and carries only
            // distance, duration, an empty name and the maneuver. Steps from the real Directions
            // services also have their own geometry and a travel mode, and the path is split into
            // one step per road maneuver rather than one per target point.
            passos.put(new JSONObject().put("distance", d).put("duration", d / VELOCIDADE_MS)
                .put("name", "").put("maneuver", manobra));
            total += d;
        }
        double[] fim = ponto(pontos, pontos.length() - 1);
        passos.put(new JSONObject().put("distance", 0).put("duration", 0).put("name", "")
            .put("maneuver", new JSONObject().put("type", "arrive")
                .put("location", new JSONArray().put(fim[1]).put(fim[0]))));
        JSONObject perna = new JSONObject().put("distance", total)
            .put("duration", total / VELOCIDADE_MS).put("steps", passos);
        JSONObject r = new JSONObject().put("distance", total).put("duration", total / VELOCIDADE_MS)
            .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords))
            .put("legs", new JSONArray().put(perna));
        // The reply holds only code and routes. The real Directions services also return a
        // waypoints array with the input points snapped to the road network.
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(r));
    }

    /** O lado da curva pela mudança de rumo, em graus. */
    static String lado(double antes, double depois) {
        double delta = ((depois - antes) % 360 + 540) % 360 - 180;
        double abs = Math.abs(delta);
        String lado = delta > 0 ? "right" : "left";
        if (abs < 20) return "straight";
        if (abs < 60) return "slight " + lado;
        if (abs < 140) return lado;
        if (abs < 170) return "sharp " + lado;
        return "uturn";
    }

    static double rumo(double[] a, double[] b) {
        double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]);
        double dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** O limite grátis: 3 navegações contadas por aparelho (ou conta); nunca responde PRO. */
    private void navGratis(HttpExchange t, String caminho, JSONObject conta, JSONObject corpo) throws Exception {
        boolean eu = caminho.startsWith("/eu/");
        if (eu && conta == null) { responder(t, 401, new JSONObject().put("code", "sem_login")); return; }
        String dono = eu ? "conta:" + conta.getString("token") : "aparelho:" + corpo.optString("aparelho");
        int n;
        synchronized (usos) {
            n = usos.getOrDefault(dono, 0);
            if (caminho.endsWith("/iniciar")) {
                if (n >= GRATIS) {
                    responder(t, 403, new JSONObject().put("code", "beerota_nav_gratis_acabou"));
                    return;
                }
                String viagem = UUID.randomUUID().toString();
                viagens.add(viagem);
                responder(t, 200, estado(n).put("token", viagem));
                return;
            }
            if (caminho.endsWith("/contar")) {
                if (!viagens.remove(corpo.optString("token"))) {
                    responder(t, 400, new JSONObject().put("code", "viagem_desconhecida"));
                    return;
                }
                n = Math.min(GRATIS, n + 1);
            } else {
                n = Math.max(n, Math.min(GRATIS, corpo.optInt("usos", 0)));
            }
            usos.put(dono, n);
        }
        responder(t, 200, estado(n));
    }

    private static JSONObject estado(int n) throws Exception {
        return new JSONObject().put("pro", false).put("usos", n).put("restantes", Math.max(0, GRATIS - n));
    }

    // ── utilidades ──

    private static double[] ponto(JSONArray pontos, int i) throws Exception {
        JSONObject p = pontos.getJSONObject(i);
        return new double[] {p.getDouble("lat"), p.getDouble("lng")};
    }

    private static double metros(double lat, double lng, JSONObject l) {
        return metros(lat, lng, l.optDouble("lat"), l.optDouble("lng"));
    }

    /** Haversine, em metros. */
    static double metros(double lat1, double lng1, double lat2, double lng2) {
        double dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    static String simples(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT).trim();
    }

    private static Map<String, String> consulta(String q) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(par.substring(0, i), "UTF-8"),
                URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String ler(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange t, int status, Object json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        t.sendResponseHeaders(status, b.length);
        t.getResponseBody().write(b);
        t.close();
    }
}
