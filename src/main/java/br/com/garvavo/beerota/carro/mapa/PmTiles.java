package br.com.garvavo.beerota.carro.mapa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Leitor de base PMTiles v3 por FAIXAS.
 *
 * <p>Em vez de baixar o arquivo inteiro, lê o cabeçalho e os diretórios, descobre em que
 * byte está cada bloco (zoom/x/y) e pede só esse trecho à fonte ({@link Pedir}); na
 * internet, via cabeçalho {@code Range}.
 *
 * <p>Tudo à mão: varint, gzip (java.util.zip) e a conta de Hilbert com long. Os diretórios
 * lidos ficam num cache LRU.
 */
public final class PmTiles {

    /** A fonte de bytes: um trecho de {@code tamanho} bytes a partir de {@code inicio}. */
    public interface Pedir { byte[] faixa(long inicio, long tamanho) throws Exception; }

    private final Pedir pedir;

    public PmTiles(Pedir pedir) { this.pedir = pedir; }

    /** O endereço do base vetorial do Brasil. */
    public static final String BRASIL = "https://tiles.example/brasil.pmtiles";

    /** Abre o PMTiles REMOTO lendo por faixas HTTP (Range); a resposta precisa ser 206. */
    public static PmTiles daInternet(String urlArquivo) {
        return new PmTiles((inicio, tamanho) -> {
            HttpURLConnection c = (HttpURLConnection) new URL(urlArquivo).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "beeRota-carro/1.0");
            // The Range end is inclusive: inicio 0 with tamanho 16384 requests bytes=0-16383.
            c.setRequestProperty("Range", "bytes=" + inicio + "-" + (inicio + tamanho - 1));
            try {
                int code = c.getResponseCode();
                // A 200 would carry the whole file starting at byte 0, so every offset would be
                // wrong. Only a partial response is accepted.
                if (code != 206) throw new IOException("o mapa não respondeu por faixa (HTTP " + code + ")");
                try (InputStream s = c.getInputStream()) { return lerTudo(s); }
            } finally { c.disconnect(); }
        });
    }

    // ---------- id de Hilbert (PMTiles assina o tile por ele) ----------

    /** O tile {@code z/x/y} no índice do PMTiles: base do nível (soma 4^k para k<z) +
     *  posição do tile na curva de Hilbert dentro do próprio nível. */
    public static long idDoBloco(int z, long x, long y) {
        long base = 0;
        // The level base is the count of tiles in all lower zooms: z=2 gives 1+4 = 5.
        for (int k = 0; k < z; k++) base += (1L << (2 * k));
        long n = 1L << z;
        // A tile outside 0..2^z-1 has no id.
        if (x < 0 || y < 0 || x >= n || y >= n) throw new IllegalArgumentException("bloco fora do mundo");
        long d = 0;
        for (long s = n / 2; s >= 1; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0, ry = (y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            // rotaciona o quadrante (a matemática clássica do Hilbert)
            if (ry == 0) {
                if (rx == 1) { x = s - 1 - x; y = s - 1 - y; }
                long t = x; x = y; y = t;
            }
        }
        return base + d;
    }

    // ---------- cabeçalho (127 bytes fixos, little-endian) ----------

    /** Os campos do cabeçalho usados: diretório-raiz, região das folhas, região dos dados,
     *  compressão interna e faixa de zoom. */
    static final class Cab {
        long raiz, raizTam, folhas, dados;
        int compInterna;
        int zMin, zMax;
    }

    /** Uma entrada do diretório: id inicial, corrida (>0 = bloco, 0 = folha),
     *  deslocamento e tamanho — relativos aos dados (bloco) ou às folhas (folha). */
    static final class Ent {
        long id, corrida, ini, tam;
    }

    static Cab lerCabecalho(byte[] c) {
        // The magic "PMTiles" is followed by version byte 3 at offset 7. Anything shorter than the
        // 127-byte header is rejected.
        if (c.length < 127 || !"PMTiles".equals(new String(c, 0, 7, StandardCharsets.US_ASCII)) || c[7] != 3) {
            throw new IllegalStateException("não é um PMTiles v3");
        }
        ByteBuffer b = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        Cab o = new Cab();
        // These are fixed v3 offsets: 8 and 16 hold the root directory, 40 the leaf directories
        // and 56 the tile data.
        o.raiz = b.getLong(8);
        o.raizTam = b.getLong(16);
        o.folhas = b.getLong(40);
        o.dados = b.getLong(56);
        o.compInterna = c[97] & 0xff;       // internal_compression
        o.zMin = c[100] & 0xff;
        o.zMax = c[101] & 0xff;
        return o;
    }

    // ---------- diretório (varints, descomprimido conforme o cabeçalho) ----------

    static Ent[] lerDiretorio(byte[] d) {
        int[] p = { 0 };
        long total = varint(d, p);
        // cada entrada ocupa ao menos 4 bytes (um varint por coluna)
        if (total < 0 || total > (d.length - p[0]) / 4) throw new IllegalStateException("diretório cortado");
        int n = (int) total;
        Ent[] e = new Ent[n];
        long id = 0;
        // The ids are delta-encoded. Each column is read in full before the next one starts.
        for (int i = 0; i < n; i++) { id += varint(d, p); e[i] = new Ent(); e[i].id = id; }
        for (int i = 0; i < n; i++) e[i].corrida = varint(d, p);
        for (int i = 0; i < n; i++) e[i].tam = varint(d, p);
        for (int i = 0; i < n; i++) {
            long off = varint(d, p);
            // An offset of 0 after the first entry means "right after the previous one": ini 100,
            // tam 50 gives 150. Otherwise the stored value is the offset plus 1.
            e[i].ini = (off == 0 && i > 0) ? e[i - 1].ini + e[i - 1].tam : off - 1;
        }
        return e;
    }

    private static long varint(byte[] d, int[] p) {
        long r = 0; int sh = 0;
        while (true) {
            if (p[0] >= d.length) throw new IllegalStateException("diretório cortado");
            int b = d[p[0]++] & 0xff;
            r |= (long) (b & 0x7f) << sh;
            if (b < 0x80) break;
            sh += 7;
        }
        return r;
    }

    /** A entrada que cobre o id (maior id não maior que o alvo): corrida>0 traz o bloco;
     *  corrida==0 manda descer para a folha. Entrada de corrida cobre ids vizinhos. */
    static Ent achar(Ent[] e, long id) {
        int ini = 0, fim = e.length - 1, best = -1;
        while (ini <= fim) {
            int m = (ini + fim) >>> 1;
            if (e[m].id == id) return e[m];
            if (e[m].id <= id) { best = m; ini = m + 1; } else fim = m - 1;
        }
        if (best < 0) return null;
        Ent h = e[best];
        // A run covers consecutive ids: id 10 with corrida 3 covers 10, 11 and 12.
        if (h.corrida == 0 || id - h.id < h.corrida) return h;
        return null;   // vão entre dois blocos reais: mapa sem aquele bloco
    }

    // ---------- a leitura por faixas, com cache de diretório ----------

    private volatile Cab cab;
    private final java.util.Map<Long, Ent[]> dirs = new java.util.LinkedHashMap<Long, Ent[]>(64, 0.75f, true) {
        // The access-ordered map evicts the least recently used directory after 120 entries. An
        // evicted root is fetched again by offset.
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Long, Ent[]> ult) { return size() > 120; }
    };

    private Cab abrir() throws Exception {
        Cab c = cab;
        if (c != null) return c;
        synchronized (this) {
            if (cab != null) return cab;
            // cabeçalho + diretório-raiz numa passada só, se a raiz couber no trecho lido
            byte[] r = pedir.faixa(0, 16384);
            Cab h = lerCabecalho(r);
            byte[] raiz = h.raiz + h.raizTam <= r.length
                    ? Arrays.copyOfRange(r, (int) h.raiz, (int) (h.raiz + h.raizTam))
                    : pedir.faixa(h.raiz, h.raizTam);
            dirs.put(h.raiz, lerDiretorio(descomprimir(raiz, h.compInterna)));
            cab = h;
            return h;
        }
    }

    private Ent[] diretorio(long ini, long tam, int comp) throws Exception {
        // In access order, get reorders the map, so reads also need the lock. The fetch happens
        // outside the lock, so two threads may fetch the same directory and the later put wins.
        synchronized (dirs) { Ent[] e = dirs.get(ini); if (e != null) return e; }
        Ent[] e = lerDiretorio(descomprimir(pedir.faixa(ini, tam), comp));
        synchronized (dirs) { dirs.put(ini, e); }
        return e;
    }

    private static byte[] descomprimir(byte[] d, int comp) throws Exception {
        switch (comp) {
            case 0x02: return gunzip(d);
            case 0x01: case 0x00: return d;     // sem compressão/desconhecido tratados como cru
            default: throw new IllegalStateException("compressão " + comp + " não suportada");
        }
    }

    /** O bloco zxy em bytes BRUTOS (podem vir em gzip — ver {@link #descomprimido}) —
     *  ou null se o zoom está fora da faixa ou o bloco não existe. */
    public byte[] bloco(int z, int x, int y) throws Exception {
        Cab c = abrir();
        if (z < c.zMin || z > c.zMax) return null;

        long id = idDoBloco(z, x, y);
        long ini = c.raiz, tam = c.raizTam;     // o diretório-raiz; até 4 saltos até o bloco
        // At most 4 directory levels are followed. Anything deeper returns null.
        for (int saltos = 0; saltos < 4; saltos++) {
            Ent e = achar(diretorio(ini, tam, c.compInterna), id);
            if (e == null) return null;
            if (e.corrida > 0) return pedir.faixa(c.dados + e.ini, e.tam);
            ini = c.folhas + e.ini;             // corrida 0: aponta para um diretório de folha
            tam = e.tam;
        }
        return null;
    }

    /** Lê o fluxo inteiro para um array. */
    static byte[] lerTudo(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    static byte[] gunzip(byte[] d) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(d))) { return lerTudo(in); }
    }

    /** Descomprime pelo número mágico se vier gzip; senão, devolve cru. */
    public static byte[] descomprimido(byte[] d) throws Exception {
        // 0x1f 0x8b is the gzip magic number.
        return d.length > 2 && (d[0] & 0xff) == 0x1f && (d[1] & 0xff) == 0x8b ? gunzip(d) : d;
    }
}
