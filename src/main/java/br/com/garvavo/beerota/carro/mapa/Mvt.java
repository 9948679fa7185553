package br.com.garvavo.beerota.carro.mapa;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Leitor mínimo de Mapbox Vector Tile (MVT / protobuf a mão) — {@code tile.proto}.
 *
 * <p>Sem biblioteca. Devolve as camadas do tile e, em cada uma, as feições com tipo,
 * classe, ponte, nome e os comandos de geometria; {@link #geometria} decodifica os comandos
 * (MoveTo/LineTo/ClosePath) em coordenadas dentro do quadro. O que não usa é PULADO sem erro.
 */
public final class Mvt {
    private Mvt() {}

    public static final int PONTO = 1, LINHA = 2, POLIGONO = 3;

    /** Uma feição: tipo (PONTO/LINHA/POLIGONO), atributos já resolvidos e os comandos de
     *  geometria ainda codificados. */
    public static final class Elemento {
        public int tipo;
        public String classe = "";      // chave "class"
        public String ponte = "";       // chave "brunnel" (ex.: "bridge", "tunnel")
        public String nome = "";        // chave "name:pt", ou "name" na falta dela
        public int[] comandos = new int[0]; // a lista de comandos de geometria do protobuf
    }

    /** Uma camada de um tile: nome ("transportation"), a extensão e os elementos. */
    public static final class Camada {
        public String nome = "";
        /**
         * This default applies only when the layer has no field 5.
         */
        public int extensao = 4096;
        public final List<Elemento> elementos = new ArrayList<>();
    }

    /** Lê todas as camadas (campo 3) do tile. */
    public static List<Camada> ler(byte[] tile) {
        List<Camada> out = new ArrayList<>();
        Leitor leitor = new Leitor(tile, 0, tile.length);
        while (leitor.temMais()) {
            // Each field key packs the field number above three bits of wire type: 0x1A (26) gives
            // field 3, wire type 2, which is a layer.
            int chave = (int) leitor.varint(), campo = chave >>> 3, tipo = chave & 7;
            if (campo == 3 && tipo == 2) {
                int fim = leitor.comprimento();
                // The layer gets its own reader bounded to its length, so a bad layer cannot read
                // past its end into the next one.
                out.add(camada(new Leitor(tile, leitor.pos, leitor.pos + fim)));
                leitor.pos += fim;
            } else {
                leitor.pular(tipo);
            }
        }
        return out;
    }

    private static Camada camada(Leitor c) {
        // Os atributos da feição vêm como pares de índices chave→valor; são resolvidos no fim,
        // quando as tabelas keys[]/values[] da camada já foram lidas.
        Camada cam = new Camada();
        List<String> chaves = new ArrayList<>(), valores = new ArrayList<>();
        // This list runs parallel to elementos: entry i holds the raw tag indices of element i and
        // is resolved after the loop.
        List<int[]> idxProEl = new ArrayList<>(); // por elemento: pares chave,valor
        while (c.temMais()) {
            int chave = (int) c.varint(), campo = chave >>> 3, tipo = chave & 7;
            if (campo == 1 && tipo == 2) { int l = c.comprimento(); cam.nome = new String(c.dados, c.pos, l, StandardCharsets.UTF_8); c.pos += l; }
            else if (campo == 2 && tipo == 2) {                       // feature
                int l = c.comprimento(); Leitor f = new Leitor(c.dados, c.pos, c.pos + l); c.pos += l;
                Elemento e = new Elemento(); int[] tags = new int[0];
                while (f.temMais()) {
                    int k = (int) f.varint(), fc = k >>> 3, ft = k & 7;
                    if (fc == 2 && ft == 2) { tags = f.pacoteInt(f.comprimento()); }            // tags (pares de índices)
                    else if (fc == 3 && ft == 0) { e.tipo = (int) f.varint(); }                  // type
                    else if (fc == 4 && ft == 2) {                                                // geometria (comandos)
                        e.comandos = f.pacoteInt(f.comprimento());
                    }
                    else f.pular(ft);
                }
                // Both lists are appended together so that index i stays aligned between them.
                cam.elementos.add(e); idxProEl.add(tags);
            }
            else if (campo == 3 && tipo == 2) { int l = c.comprimento(); chaves.add(new String(c.dados, c.pos, l, StandardCharsets.UTF_8)); c.pos += l; }   // keys
            else if (campo == 4 && tipo == 2) { int l = c.comprimento(); valores.add(valorTexto(new Leitor(c.dados, c.pos, c.pos + l))); c.pos += l; }        // values
            else if (campo == 5 && tipo == 0) { cam.extensao = (int) c.varint(); }
            else c.pular(tipo);
        }
        // Resolve class/brunnel/name:pt/name de cada elemento. Pares ordenados
        // (tags[i]=chave, tags[i+1]=valor); "name" só preenche o nome se ele ainda estiver vazio.
        for (int i = 0; i < cam.elementos.size(); i++) {
            int[] tags = idxProEl.get(i); Elemento e = cam.elementos.get(i);
            for (int p = 0; p + 1 < tags.length; p += 2) {
                int ci = tags[p], vi = tags[p + 1];
                // Out-of-range indices are skipped, so a malformed tag never throws and only loses
                // that attribute.
                if (ci < 0 || ci >= chaves.size() || vi < 0 || vi >= valores.size()) continue;
                String chave = chaves.get(ci);
                // On repeated keys the last value wins. "name" fills only an empty nome, so
                // "name:pt" wins in either order.
                if (chave.equals("class")) e.classe = valores.get(vi);
                else if (chave.equals("brunnel")) e.ponte = valores.get(vi);
                else if (chave.equals("name:pt")) e.nome = valores.get(vi);
                else if (chave.equals("name") && e.nome.isEmpty()) e.nome = valores.get(vi);
            }
        }
        return cam;
    }

    /** Extrai o valor de string de uma mensagem Value (campo 1). */
    private static String valorTexto(Leitor v) {
        while (v.temMais()) {
            int k = (int) v.varint(), fc = k >>> 3, ft = k & 7;
            if (fc == 1 && ft == 2) { int l = v.comprimento(); String s = new String(v.dados, v.pos, l, StandardCharsets.UTF_8); v.pos += l; return s; }
            v.pular(ft);
        }
        return "";
    }

    /**
     * Decodifica os comandos de geometria de um elemento em anéis/linhas de coordenadas.
     * Cada trecho vira um float[] {x0,y0,x1,y1,…} em píxeis do quadro; pontos não geram saída.
     */
    public static List<float[]> geometria(Elemento e) {
        List<float[]> aneis = new ArrayList<>();
        int[] c = e.comandos;
        int x = 0, y = 0, i = 0;
        float[] buf = new float[16]; int bn = 0;   // acumulador do anel corrente
        while (i < c.length) {
            // The command id is in the low 3 bits and the count in the rest. For example, 9 is
            // MoveTo ×1, 18 is LineTo ×2, and 15 is ClosePath.
            int inteiro = c[i++]; int cmd = inteiro & 7, qtd = inteiro >>> 3;
            if (cmd == 7) {                       // ClosePath → fecha e guarda o anel
                // A polygon ring needs at least 3 points (6 floats). Rings with no ClosePath are
                // never stored, and neither are points.
                if (e.tipo == POLIGONO && bn >= 6) aneis.add(Arrays.copyOf(buf, bn));
                bn = 0; continue;
            }
            // Coordinates are zigzag deltas and stay cumulative across commands. A truncated list
            // stops instead of reading past the end.
            for (int n = 0; n < qtd && i + 1 < c.length; n++) {
                x += zig(c[i++]); y += zig(c[i++]);
                if (cmd == 1) {                   // MoveTo inicia um novo ramo
                    // A line branch needs at least 2 points (4 floats) to be kept.
                    if (e.tipo == LINHA && bn >= 4) aneis.add(Arrays.copyOf(buf, bn));
                    bn = 0;
                }
                if (bn + 2 > buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                buf[bn++] = x; buf[bn++] = y;
            }
        }
        // The last line branch has no following MoveTo, so it is flushed here.
        if (e.tipo == LINHA && bn >= 4) aneis.add(Arrays.copyOf(buf, bn));
        return aneis;
    }

    /**
     * Zigzag decoding maps 0 to 0, 1 to -1, 2 to 1 and 3 to -2.
     */
    private static int zig(int v) { return (v >>> 1) ^ -(v & 1); }   // zigzag → com sinal

    /** Leitor protobuf: varint, msg embutida e pacote numérico empacotado. */
    private static final class Leitor {
        final byte[] dados; int pos; final int fim;
        Leitor(byte[] d, int ini, int fim) { this.dados = d; this.pos = ini; this.fim = fim; }
        boolean temMais() { return pos < fim; }
        long varint() {
            long r = 0; int s = 0;
            while (pos < fim) { int b = dados[pos++] & 0xff; r |= (long) (b & 0x7f) << s; if ((b & 0x80) == 0) break; s += 7; }
            return r;
        }
        /** Lê um tamanho (varint) que precisa caber no que resta da mensagem. */
        int comprimento() {
            long l = varint();
            // A varint past 63 bits can come out negative. That case and any length past the
            // message end both throw.
            if (l < 0 || l > fim - pos) throw new IllegalStateException("tamanho além do fim da mensagem");
            return (int) l;
        }
        /** Lê {@code tam} bytes de inteiros empacotados (packed). */
        int[] pacoteInt(int tam) {
            int fimPacote = pos + tam; int[] t = new int[16]; int n = 0;
            while (pos < fimPacote) { if (n == t.length) t = Arrays.copyOf(t, n * 2); t[n++] = (int) varint(); }
            return Arrays.copyOf(t, n);
        }
        void pular(int tipo) {
            // Wire types 3, 4 and unknown ones move to the end of the message, so the rest of it
            // is dropped.
            if (tipo == 0) varint(); else if (tipo == 1) pos += 8; else if (tipo == 2) { int l = comprimento(); pos += l; } else if (tipo == 5) pos += 4; else pos = fim;
        }
    }
}
