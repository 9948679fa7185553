/*
 * Serves terrain heights and hillshaded images for map blocks. Block data comes from a remote
 * PMTiles archive, its raw PNG bytes are kept on disk, and decoded heights and shaded bitmaps are
 * kept in small LRU maps. Callers poll pronto or alturasProntas, which return a cached result at
 * once or return null after queueing the work on one background thread. Both paths go through
 * alturasDe, which tries memory, then disk, then network. The instance lock guards all shared maps
 * and sets, while I/O and decoding run outside it.
 */
package br.com.garvavo.beerota.carro.mapa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relevo para o mapa do carro: blocos de altura (zoom 11) lidos de um arquivo PMTiles remoto,
 * guardados em disco e em memória, e sombreados sob demanda numa fila em segundo plano.
 */
public final class RelevoTiles {

    /**
     * Single process-wide instance, created lazily under the class lock in de.
     */
    private static RelevoTiles instancia;

    private final PmTiles arquivo;
    private final File pasta;
    /**
     * One daemon worker runs all block jobs in order, so at most one fetch or shade runs at a
     * time.
     */
    private final ExecutorService fila = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "relevo-carro");
        t.setDaemon(true);
        return t;
    });
    /**
     * Access order (third argument true) plus removeEldestEntry gives LRU eviction: the put that
     * makes a 13th entry drops the least recently used block.
     */
    private final Map<String, float[]> alturas = new LinkedHashMap<String, float[]>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, float[]> e) {
            return size() > 12;
        }
    };
    /**
     * Same LRU pattern, capped at 24. Keys carry the day and compact variant, so one block can
     * fill several slots.
     */
    private final Map<String, Bitmap> sombras = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
            return size() > 24;
        }
    };
    /**
     * Keys of queued or running jobs. Height jobs add "-alt", so they never collide with shading
     * jobs for the same block.
     */
    private final Set<String> pedidos = new HashSet<>();
    /**
     * Blocos que falharam e quando, para não repetir o pedido antes da espera.
     */
    private final Map<String, Long> falhou = new HashMap<>();

    private static final long ESPERA_APOS_ERRO_MS = 60_000;

    public static synchronized RelevoTiles de(Context c) {
        // Keeps the application context, which lives as long as the process, not the caller's
        // context.
        if (instancia == null) instancia = new RelevoTiles(c.getApplicationContext());
        return instancia;
    }

    private RelevoTiles(Context c) {
        arquivo = PmTiles.daInternet("https://mapa.example/relevo.pmtiles");
        pasta = new File(c.getCacheDir(), "relevo-carro");
        pasta.mkdirs();
    }

    private static String chave(int x, int y) {
        return Relevo.Z + "-" + x + "-" + y;
    }

    /**
     * A imagem sombreada do bloco (Relevo.N²) ou null enquanto não está pronta — o trabalho é
     * enfileirado em segundo plano, sem tocar a rede na thread que chama. A chave traz a
     * variante da sombra.
     */
    public Bitmap pronto(int x, int y, int dia, boolean compacto) {
        String chave = chave(x, y) + "-" + dia + (compacto ? "c" : "e");
        synchronized (this) {
            Bitmap cache = sombras.get(chave);
            if (cache != null) return cache;
            Long erro = falhou.get(chave(x, y));
            // Failures are keyed by block alone, so one failure holds back every variant and the
            // heights. For example, a failure at 0 ms makes calls return null until 60 000 ms.
            if (erro != null && System.currentTimeMillis() - erro < ESPERA_APOS_ERRO_MS) return null;
            // Returns null instead of queueing a duplicate when the caller polls every frame.
            if (!pedidos.add(chave)) return null; // já pedido
        }
        fila.execute(() -> {
            try {
                float[] h = alturasDe(x, y);
                // Null means the archive has no block here, and alturasDe has already recorded
                // that time.
                if (h == null) return;
                Bitmap img = Bitmap.createBitmap(Relevo.sombrear(h, Relevo.N,
                        Relevo.metrosPorPonto(Relevo.Z, Relevo.latitudeDoBloco(y)),
                        Relevo.azimuteDaLuz(dia), compacto),
                        Relevo.N, Relevo.N, Bitmap.Config.ARGB_8888);
                synchronized (this) {
                    sombras.put(chave, img);
                }
            } catch (Throwable ignored) {
                synchronized (this) {
                    falhou.put(chave(x, y), System.currentTimeMillis());
                }
            } finally {
                // Runs on success and failure alike, so a later poll can queue again after the
                // wait or after LRU eviction.
                synchronized (this) {
                    pedidos.remove(chave);
                }
            }
        });
        return null;
    }

    /**
     * Só as alturas do bloco (cache em disco/memória, sem sombrear) ou null enquanto não
     * vieram — pedindo em segundo plano na primeira vez.
     */
    public float[] alturasProntas(int x, int y) {
        String chave = chave(x, y);
        String chavePedido = chave + "-alt";
        synchronized (this) {
            float[] cache = alturas.get(chave);
            if (cache != null) return cache;
            Long erro = falhou.get(chave);
            if (erro != null && System.currentTimeMillis() - erro < ESPERA_APOS_ERRO_MS) return null;
            if (!pedidos.add(chavePedido)) return null;
        }
        fila.execute(() -> {
            try {
                // The result is dropped here, since alturasDe stores it in alturas for the next
                // poll.
                alturasDe(x, y);
            } catch (Throwable ignored) {
                synchronized (this) { falhou.put(chave, System.currentTimeMillis()); }
            } finally {
                synchronized (this) { pedidos.remove(chavePedido); }
            }
        });
        return null;
    }

    /** Alturas do bloco, em cache (memória → disco → rede). null = sem relevo dali. */
    private float[] alturasDe(int x, int y) throws Exception {
        String chave = chave(x, y);
        // The lock is released before disk and network work, so callers on other threads are not
        // blocked during I/O.
        synchronized (this) {
            float[] cache = alturas.get(chave);
            if (cache != null) return cache;
        }
        File f = new File(pasta, chave + ".png");
        byte[] bytes = null;
        // An empty file counts as absent and is fetched again.
        if (f.exists() && f.length() > 0) {
            try (InputStream in = new FileInputStream(f)) {
                bytes = PmTiles.lerTudo(in);
            } catch (Exception ignored) {
                bytes = null;
            }
        }
        if (bytes == null) {
            bytes = arquivo.bloco(Relevo.Z, x, y);
            if (bytes == null) {
                synchronized (this) {
                    falhou.put(chave, System.currentTimeMillis());
                }
                return null;
            }
            // A failed write is ignored, and the bytes are still decoded and cached in memory.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes);
            } catch (Exception ignored) {
            }
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null || bmp.getWidth() != Relevo.N || bmp.getHeight() != Relevo.N) {
            // The bad file is deleted so the next attempt fetches it again. The exception makes
            // the caller record a failure.
            if (f.exists()) f.delete();
            throw new IllegalStateException("bloco de relevo ilegível");
        }
        int[] px = new int[Relevo.N * Relevo.N];
        bmp.getPixels(px, 0, Relevo.N, 0, 0, Relevo.N, Relevo.N);
        bmp.recycle();
        float[] h = Relevo.alturas(px);
        synchronized (this) {
            alturas.put(chave, h);
        }
        return h;
    }
}
