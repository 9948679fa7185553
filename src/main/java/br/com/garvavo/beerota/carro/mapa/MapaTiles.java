/*
 * Supplies decoded z14 vector tiles for drawing. pronto answers from an LRU memory map or
 * schedules a background load. That load tries the fresh disk cache, then saved route folders,
 * then the network, then a stale disk copy, and decodes the bytes through TileGeo into Path
 * objects. One shared instance is reached through de. Route saving and deletion run on a separate
 * single-thread queue, so a deletion always runs after any queued download of that route. The
 * cancel map, guarded by its own lock, lets limparRota stop a download between tiles. pedidos,
 * falhouEm and memoria are touched by worker threads and are only used under the instance lock.
 */
package br.com.garvavo.beerota.carro.mapa;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;

import br.com.garvavo.beerota.carro.CarroDiag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Baixa e decodifica os tiles VETORIAIS (.pbf) z14 do mapa do carro.
 * Ordem das fontes: memória → disco (cache) → rotas guardadas → rede
 * ({@link #nosso} em PMTiles quando {@code fonteNossa}, senão ou em falha o
 * OpenFreeMap) → disco vencido, se a rede falhar.
 */
public final class MapaTiles {

    /**
     * ZOOM builds cache keys, file names, tile requests and the tile grid of tilesDaLinha.
     */
    public static final int ZOOM = 14;
    private static final int MAX_NA_MEMORIA = 40;
    private static final int MAX_NO_DISCO = 500;
    private static final int MAX_POR_ROTA = 6000;
    /**
     * Disk tiles older than this are skipped by doDisco and reached only through doDiscoVencido
     * when the network fails.
     */
    private static final long VALIDADE_TILE_MS = 21 * 24 * 60 * 60 * 1000L;   // 3 semanas
    private static final long VALIDADE_MODELO_MS = 6 * 60 * 60 * 1000L;       // modelo de URL do OpenFreeMap: 6h
    /** quanto tempo guarda os tiles de uma ROTA TEMPORÁRIA */
    private static final long VALIDADE_TEMPORARIO_MS = 24 * 60 * 60 * 1000L;

    private static final String TILEJSON = "https://tiles.openfreemap.org/planet";
    private static final String MODELO_PADRAO = "https://tiles.openfreemap.org/planet/20261011_080001_pt/{z}/{x}/{y}.pbf";

    /** Liga a fonte própria (PMTiles); desligada, a rede vai direto ao OpenFreeMap. */
    public static volatile boolean fonteNossa = true;

    /**
     * Created once by de and never cleared, so every caller shares the same queues, memory cache
     * and folders.
     */
    private static MapaTiles instancia;
    /** fonte própria em PMTiles, lida em blocos pela rede */
    private static final PmTiles nosso = PmTiles.daInternet("https://mapas.example/brasil.pmtiles");

    /** fila única para guardar e apagar rotas */
    private final ExecutorService fioRotas = Executors.newSingleThreadExecutor();

    /** até 3 tiles carregando em paralelo */
    private final ExecutorService fio = Executors.newFixedThreadPool(3);
    private final File pasta;
    private final File pastaRotas;   // rotas guardadas p/ rodar sem sinal
    private final SharedPreferences prefs;
    /**
     * Keys with a load in flight, so a repeated frame for the same tile does not queue a second
     * worker.
     */
    private final Set<String> pedidos = new HashSet<>();
    /** falha recente = não martela o servidor a cada frame */
    private final Map<String, Long> falhouEm = new HashMap<>();
    /** rota → pedido de cancelamento do download em curso */
    private final Map<String, Boolean> cancelar = new HashMap<>();
    /**
     * The third argument makes the map access-ordered, so get refreshes an entry and the least
     * recently used one is dropped once size exceeds 40. The map is not synchronized itself; every
     * use sits inside synchronized(this).
     */
    private final Map<String, Pronto> memoria = new LinkedHashMap<String, Pronto>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Pronto> e) {
            return size() > MAX_NA_MEMORIA;   // LRU
        }
    };

    /** Tile DECODIFICADO e PRONTO pra pintar — {@link Path}s com coordenada
     * do tile (a transformação de tela vem depois). */
    public static final class Pronto {
        public final Path[] poligonos = new Path[TileGeo.N_POLIGONOS];
        public final Path[] vias = new Path[TileGeo.N_VIAS];        // asfalto, por classe
        public final List<TileGeo.Nome> nomes;
        /** lado do tile em METROS */
        public final double tamanhoM;
        public final int x, y;

        /**
         * All Paths are built on the worker thread, so drawing only has to transform them. Polygon
         * layers are closed, road layers stay open.
         */
        Pronto(TileGeo g) {
            this.x = g.x;
            this.y = g.y;
            this.tamanhoM = g.tamanhoM;
            for (int i = 0; i < TileGeo.N_POLIGONOS; i++) poligonos[i] = path(g.poligonos[i], true);
            for (int i = 0; i < TileGeo.N_VIAS; i++) vias[i] = path(g.vias[i], false);
            this.nomes = g.nomes;
        }

        /**
         * Each float[] is a flat x,y list; a stroke with fewer than two points (length under 4) is
         * skipped, and an odd trailing value is ignored by the i + 1 bound.
         */
        private static Path path(List<float[]> traços, boolean feche) {
            Path p = new Path();
            p.setFillType(Path.FillType.WINDING);
            for (float[] t : traços) {
                if (t.length < 4) continue;
                p.moveTo(t[0], t[1]);
                for (int i = 2; i + 1 < t.length; i += 2) p.lineTo(t[i], t[i + 1]);
                if (feche) p.close();
            }
            return p;
        }
    }

    /**
     * The singleton is created lazily under the class lock and keeps only the application context,
     * not the caller's.
     */
    public static synchronized MapaTiles de(Context ctx) {
        if (instancia == null) instancia = new MapaTiles(ctx.getApplicationContext());
        return instancia;
    }

    private MapaTiles(Context ctx) {
        pasta = new File(ctx.getCacheDir(), "mapa-carro");
        pastaRotas = new File(ctx.getFilesDir(), "mapa-carro-rotas");   // FILES = persiste (rota guardada não some)
        prefs = ctx.getSharedPreferences("mapa_carro", Context.MODE_PRIVATE);
        pasta.mkdirs();
        pastaRotas.mkdirs();
        // Startup work is queued, not run inline: the cache trim goes to the tile pool, the
        // expired-route sweep to the route queue.
        fio.execute(this::limparDisco);
        // rotas temporárias vencidas
        fioRotas.execute(() -> limparTemporarias(System.currentTimeMillis()));
    }

    private static String chave(int x, int y) {
        return ZOOM + "/" + x + "/" + y;
    }

    /** Tile PRONTO se já estiver na memória; senão agenda o carregamento e
     * devolve {@code null} (o tile aparece quando chega e o frame repinta). */
    public Pronto pronto(int x, int y) {
        // Cache lookup, backoff check and pedidos insertion happen under one lock, so only one
        // worker is ever scheduled per key.
        String k = chave(x, y);
        synchronized (this) {
            Pronto na = memoria.get(k);
            if (na != null) return na;
            // falhou há menos de 20s: não tenta de novo ainda
            Long falhou = falhouEm.get(k);
            // After a failed load the key is not retried for 20 s; pronto keeps returning null in
            // that window.
            if (falhou != null && System.currentTimeMillis() - falhou < 20000L) return null;
            if (pedidos.contains(k)) return null;
            pedidos.add(k);
        }
        // Any exception from disk, routes or decoding, including errors such as OOM caught as
        // Throwable, ends with p null and a failure timestamp.
        fio.execute(() -> {
            Pronto p = null;
            try {
                byte[] pbf = doDisco(x, y);
                if (pbf == null) pbf = dasRotas(x, y);   // rota guardada
                if (pbf == null) {
                    // A network exception is logged and turned into null, so the stale-disk
                    // fallback below still runs.
                    try { pbf = daRede(x, y); }
                    catch (Exception e) {
                        CarroDiag.falhaTile(e.getClass().getSimpleName() + " " + e.getMessage());
                        pbf = null;
                    }
                    // o que veio da rede vai para o disco; sem rede, sobra o disco vencido
                    if (pbf != null) paraODisco(x, y, pbf);
                    else pbf = doDiscoVencido(x, y);
                }
                // An empty payload is treated like a missing tile and counts as a failure.
                if (pbf != null && pbf.length > 0) p = new Pronto(TileGeo.de(ZOOM, x, y, pbf));
            } catch (Throwable t) {
                // inclui erros do decodificador (até OOM)
                CarroDiag.falhaTile("decodificar " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
            synchronized (this) {
                // pedidos is cleared on both outcomes, so a later call can schedule the tile
                // again. Success erases the failure mark; failure stamps the time used by the 20 s
                // backoff.
                pedidos.remove(k);
                if (p != null) { memoria.put(k, p); falhouEm.remove(k); }
                else falhouEm.put(k, System.currentTimeMillis());
            }
        });
        return null;
    }

    private File arquivo(int x, int y) {
        return new File(pasta, ZOOM + "_" + x + "_" + y + ".pbf");
    }

    private byte[] doDisco(int x, int y) {
        File f = arquivo(x, y);
        // Age is the file's modification time, which paraODisco resets whenever it rewrites the
        // tile.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > VALIDADE_TILE_MS) return null;
        try (InputStream in = new FileInputStream(f)) { return ler(in); } catch (Exception e) { return null; }
    }

    /** Tile do disco mesmo vencido, usado quando a rede falha. */
    private byte[] doDiscoVencido(int x, int y) {
        File f = arquivo(x, y);
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) { return ler(in); } catch (Exception e) { return null; }
    }

    /** ROTA GUARDADA p/ rodar sem sinal: {@code pastaRotas/<nome>/z_x_y.pbf}. */
    private byte[] dasRotas(int x, int y) {
        // Every saved route folder is scanned and the first readable copy wins; a file that fails
        // to read falls through to the next folder.
        File[] dirs = pastaRotas.listFiles(File::isDirectory);
        if (dirs == null) return null;
        String nome = ZOOM + "_" + x + "_" + y + ".pbf";
        for (File r : dirs) {
            File f = new File(r, nome);   // rota guardada não vence
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) { return ler(in); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /** Todos os tiles z14 por onde a LINHA ({lat, lon, lat, lon, ...}) passa,
     * amostrada a cada quarto de tile, com um vizinho de margem em volta.
     * Máx {@code cap} tiles. */
    public static List<int[]> tilesDaLinha(double[] xy, int cap) {
        // Tiles are deduplicated by the key x<<20|y, unique because y stays below 2^14. out keeps
        // first-seen order.
        LinkedHashSet<Long> vistos = new LinkedHashSet<>();
        List<int[]> out = new ArrayList<>();
        final int N = 1 << ZOOM, amostrasPorTile = 4;
        // One tile spans 360/16384, about 0.02197 degrees, so the step is about 0.00549 degrees;
        // distance is taken as plain degrees, not metres.
        final double passo = (360.0 / N) / amostrasPorTile;   // um quarto de tile, em graus
        for (int i = 0; i + 1 < xy.length; i += 2) {
            // trecho entre o par lat/lon atual e o seguinte
            double lat1 = xy[i], lon1 = xy[i + 1];
            // The last pair is paired with itself, giving one sample; each segment samples
            // k=0..n-1, so its end point is covered as the next segment's start.
            double lat2 = (i + 3 < xy.length) ? xy[i + 2] : lat1;
            double lon2 = (i + 3 < xy.length) ? xy[i + 3] : lon1;
            double dlat = lat2 - lat1, dlon = lon2 - lon1;
            // Example: a 0.01-degree hop needs ceil(0.01/0.00549)=2 samples.
            int n = Math.max(1, (int) Math.ceil(Math.hypot(dlat, dlon) / passo));
            for (int k = 0; k < n; k++) {
                double lon = lon1 + dlon * k / n;
                double lat = lat1 + dlat * k / n;
                // Standard Web Mercator tile indices; longitude 0 gives tx = 8192.
                int tx = (int) Math.floor((lon + 180.0) / 360.0 * N);
                double lr = Math.toRadians(lat);
                int ty = (int) Math.floor((1.0 - Math.log(Math.tan(lr) + 1.0 / Math.cos(lr)) / Math.PI) / 2.0 * N);
                // The 3x3 neighbourhood is added around every sample; indices outside 0..N-1 are
                // dropped at the map edge.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++) {
                        int ax = tx + dx, ay = ty + dy;
                        if (ax < 0 || ay < 0 || ax >= N || ay >= N) continue;
                        if (vistos.add(((long) ax << 20) | ay)) {
                            out.add(new int[]{ax, ay});
                            // Collection stops once cap tiles are gathered, so a very long line
                            // loses its far end.
                            if (out.size() >= cap) return out;   // teto
                        }
                    }
            }
        }
        return out;
    }

    private static String nomeSeguro(String nome) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // the folder name holds no path separators; distinct names can map to the same folder.
        // Null becomes "rota".
        return nome == null ? "rota" : nome.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** GUARDA os tiles z14 da rota em {@code pastaRotas/<nome>/} pra rodar
     * SEM SINAL. Só baixa o que NÃO houver na pasta; tile que falha é pulado.
     * {@code temporario}: a pasta some depois de 24h. */
    public void guardarRota(String nome, double[] xy, boolean temporario) {
        String seguro = nomeSeguro(nome);
        // The flag is reset before queueing, so a name that was cleared earlier can be saved
        // again.
        synchronized (cancelar) { cancelar.put(seguro, false); }
        fioRotas.execute(() -> {
            File dir = new File(pastaRotas, seguro);
            dir.mkdirs();
            // limparTemporarias ages the folder by the marker's modification time. The marker is
            // written before any download, so the 24 h count starts with the save.
            File marca = new File(dir, temporario ? ".temporario" : ".fixo");
            try (FileOutputStream o = new FileOutputStream(marca)) {
                o.write(String.valueOf(System.currentTimeMillis()).getBytes());
            } catch (Exception ig) {}
            for (int[] t : tilesDaLinha(xy, MAX_POR_ROTA)) {
                synchronized (cancelar) {
                    // The flag is checked before each tile, so a cancel takes effect between
                    // tiles, not mid-download.
                    if (Boolean.TRUE.equals(cancelar.get(seguro))) return;   // rota foi limpa
                }
                File f = new File(dir, ZOOM + "_" + t[0] + "_" + t[1] + ".pbf");
                // Tiles already present are skipped, so calling again resumes an interrupted save.
                if (f.exists()) continue;
                byte[] pbf = doDisco(t[0], t[1]);
                if (pbf == null) { try { pbf = daRede(t[0], t[1]); } catch (Exception ignored) {} }
                if (pbf == null) continue;
                // A tile that cannot be fetched is skipped, but a failed file write ends the whole
                // route. The tile gets its name only once whole, so a cut write is fetched again.
                File parte = new File(dir, f.getName() + ".parte");
                try (FileOutputStream o = new FileOutputStream(parte)) { o.write(pbf); } catch (Exception e) { parte.delete(); return; }
                parte.renameTo(f);
            }
        });
    }

    /** Cancela o download da rota e apaga a pasta dela. */
    public void limparRota(String nome) {
        String seguro = nomeSeguro(nome);
        synchronized (cancelar) { cancelar.put(seguro, true); }   // corta o download em curso
        // The deletion shares the single-thread queue, so it runs only after a running download
        // has seen the flag and returned.
        fioRotas.execute(() -> apagarPasta(new File(pastaRotas, seguro)));   // na fila, depois do download
    }

    /** Apaga as rotas temporárias com mais de 24h. */
    void limparTemporarias(long agora) {
        File[] dirs = pastaRotas.listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File r : dirs) {
            File marca = new File(r, ".temporario");
            // Only folders marked .temporario and older than 24 h are removed; .fixo folders are
            // never touched here.
            if (marca.exists() && agora - marca.lastModified() > VALIDADE_TEMPORARIO_MS)
                apagarPasta(r);
        }
    }

    /**
     * Removes the folder's direct files first, then the folder itself.
     */
    private static void apagarPasta(File dir) {
        File[] arqs = dir.listFiles();
        if (arqs != null) for (File a : arqs) a.delete();
        dir.delete();
    }

    private void paraODisco(int x, int y, byte[] dados) {
        // Written aside and renamed when whole, so a cut write never passes for a tile.
        File f = arquivo(x, y), parte = new File(f.getPath() + ".parte");
        try (FileOutputStream o = new FileOutputStream(parte)) {
            o.write(dados);
        } catch (Exception ignored) { parte.delete(); return; }
        parte.renameTo(f);
    }

    private void limparDisco() {
        File[] arqs = pasta.listFiles();
        if (arqs == null || arqs.length <= MAX_NO_DISCO) return;
        // Files are sorted oldest first by modification time and the surplus is deleted; with 520
        // files, the 20 oldest go. This runs only at construction.
        Arrays.sort(arqs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < arqs.length - MAX_NO_DISCO; i++) arqs[i].delete();
    }

    /** Modelo de URL do OpenFreeMap: relê o TILEJSON de 6 em 6h, senão usa o salvo
     * (ou o padrão). */
    private String modelo() {
        long agora = System.currentTimeMillis();
        String salvo = prefs.getString("modelo", MODELO_PADRAO);
        // Within 6 h of the last successful fetch the saved template is returned. A failed fetch
        // does not update modelo_em, so every later call retries until one succeeds. On first use
        // the time read is 0, which forces a fetch.
        if (agora - prefs.getLong("modelo_em", 0) < VALIDADE_MODELO_MS) return salvo;
        try {
            JSONObject tilejson = new JSONObject(new String(baixar(TILEJSON), StandardCharsets.UTF_8));
            JSONArray urls = tilejson.optJSONArray("tiles");
            // Only a first template containing {z} is accepted and saved; anything else keeps the
            // previous one.
            if (urls != null && urls.length() > 0 && urls.getString(0).contains("{z}")) {
                prefs.edit().putString("modelo", urls.getString(0)).putLong("modelo_em", agora).apply();
                return urls.getString(0);
            }
        } catch (Exception ignored) {}   // offline: segue com o salvo
        return salvo;
    }

    /** Tile da rede: primeiro a fonte própria (se ligada), depois o OpenFreeMap. */
    private byte[] daRede(int x, int y) throws Exception {
        // The own source is tried first; an exception is logged, and a null or empty block also
        // falls through to OpenFreeMap.
        if (fonteNossa) {
            try {
                byte[] no = nosso.bloco(ZOOM, x, y);
                if (no != null && no.length > 0) return PmTiles.descomprimido(no);
            } catch (Exception e) {
                CarroDiag.falhaTile("nosso mapa: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
        return baixar(modelo().replace("{z}", String.valueOf(ZOOM))
                .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)));
    }

    private byte[] baixar(String endereco) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(12000);
        c.setRequestProperty("User-Agent", "beeRota-carro/1.0");
        try {
            int code = c.getResponseCode();
            // Any status other than 200 is logged and returns null rather than throwing, so
            // callers treat it as a missing tile.
            if (code != 200) {
                CarroDiag.falhaTile("HTTP " + code);
                return null;
            }
            try (InputStream in = c.getInputStream()) { return ler(in); }
        } finally {
            c.disconnect();
        }
    }

    /** Lê tudo e descompacta se vier em gzip (magic bytes 1F 8B). */
    static byte[] ler(InputStream in) throws Exception {
        ByteArrayOutputStream bruto = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        // Reads until read reports 0 or end of stream, keeping the raw bytes.
        for (int r; (r = in.read(chunk)) > 0; ) bruto.write(chunk, 0, r);
        byte[] b = bruto.toByteArray();
        // Gzip is recognised by its two magic bytes and needs more than two bytes in total; any
        // other payload is returned unchanged.
        if (b.length > 2 && (b[0] & 0xFF) == 0x1F && (b[1] & 0xFF) == 0x8B) {
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(b))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int r; (r = gz.read(chunk)) > 0; ) out.write(chunk, 0, r);
                return out.toByteArray();
            }
        }
        return b;
    }
}
