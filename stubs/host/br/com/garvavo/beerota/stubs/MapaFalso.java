/*
 * Stand-in das tiles vetoriais do mapa do carro (o servidor de tiles da internet): lê a área de
 * teste de stubs/host/mapa.json e codifica, para cada tile z14 pedida, uma Mapbox Vector Tile
 * (protobuf, extensão 4096) com as camadas water, landcover, landuse, building, transportation
 * (class, brunnel) e transportation_name (name, name:pt), cada geometria recortada na tile (com
 * uma borda de 64). Fora da área, não há tile. O ServidorBeeRota a serve em /tiles/{z}/{x}/{y}.pbf.
 */
package br.com.garvavo.beerota.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapaFalso {
    static final int EXTENSAO = 4096, BORDA = 64;

    private final JSONArray elementos;

    public MapaFalso() throws Exception {
        elementos = new JSONObject(new String(Files.readAllBytes(Paths.get(ServidorBeeRota.PASTA + "mapa.json")),
            StandardCharsets.UTF_8)).getJSONArray("elementos");
    }

    /** Coordenada da tile (0..EXTENSAO dentro dela) de um ponto lng/lat. */
    static double[] naTile(int z, int x, int y, double lng, double lat) {
        double n = 1 << z;
        double tx = (lng + 180) / 360 * n;
        double r = Math.toRadians(lat);
        double ty = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
        return new double[] {(tx - x) * EXTENSAO, (ty - y) * EXTENSAO};
    }

    /** A tile codificada, ou null quando nada da área cai nela. */
    public byte[] tile(int z, int x, int y) throws Exception {
        Map<String, Camada> camadas = new LinkedHashMap<>();
        for (int i = 0; i < elementos.length(); i++) {
            JSONObject e = elementos.getJSONObject(i);
            JSONArray cs = e.getJSONArray("coords");
            List<double[]> pts = new ArrayList<>();
            for (int k = 0; k < cs.length(); k++)
                pts.add(naTile(z, x, y, cs.getJSONArray(k).getDouble(0), cs.getJSONArray(k).getDouble(1)));
            boolean poligono = "poligono".equals(e.getString("tipo"));
            // Each polygon element becomes one ring at most, so no inner rings (holes) are ever
            // written. Real vector tiles can carry polygons with holes. Ring orientation is left
            // as in mapa.json, while the MVT spec asks exterior rings to wind clockwise in tile
            // coordinates.
            List<List<double[]>> partes = poligono ? recortarAnel(pts) : recortarLinha(pts);
            if (partes.isEmpty()) continue;
            Camada c = camadas.computeIfAbsent(e.getString("camada"), Camada::new);
            c.elemento(poligono ? 3 : 2, e.optJSONObject("props"), partes, poligono);
        }
        if (camadas.isEmpty()) return null;
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        for (Camada c : camadas.values()) campo(tile, 3, c.bytes());
        return tile.toByteArray();
    }

    // ── recorte ──

    private static boolean dentro(double[] p, int lado, double lim) {
        switch (lado) {
            case 0: return p[0] >= lim;
            case 1: return p[0] <= lim;
            case 2: return p[1] >= lim;
            default: return p[1] <= lim;
        }
    }

    private static double[] corte(double[] a, double[] b, int lado, double lim) {
        int eixo = lado < 2 ? 0 : 1;
        double t = (lim - a[eixo]) / (b[eixo] - a[eixo]);
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    /** Sutherland–Hodgman contra a tile com borda. */
    static List<List<double[]>> recortarAnel(List<double[]> anel) {
        double[] lims = {-BORDA, EXTENSAO + BORDA, -BORDA, EXTENSAO + BORDA};
        List<double[]> saida = anel;
        for (int lado = 0; lado < 4 && !saida.isEmpty(); lado++) {
            List<double[]> entrada = saida;
            saida = new ArrayList<>();
            for (int i = 0; i < entrada.size(); i++) {
                double[] a = entrada.get(i), b = entrada.get((i + 1) % entrada.size());
                boolean da = dentro(a, lado, lims[lado]), db = dentro(b, lado, lims[lado]);
                if (da) saida.add(a);
                if (da != db) saida.add(corte(a, b, lado, lims[lado]));
            }
        }
        List<List<double[]>> r = new ArrayList<>();
        if (saida.size() >= 3) r.add(saida);
        return r;
    }

    /** Liang–Barsky por segmento; a linha vira os pedaços que ficam dentro. */
    static List<List<double[]>> recortarLinha(List<double[]> linha) {
        double min = -BORDA, max = EXTENSAO + BORDA;
        List<List<double[]>> partes = new ArrayList<>();
        List<double[]> atual = null;
        for (int i = 0; i + 1 < linha.size(); i++) {
            double[] a = linha.get(i), b = linha.get(i + 1);
            double t0 = 0, t1 = 1, dx = b[0] - a[0], dy = b[1] - a[1];
            double[][] pq = {{-dx, a[0] - min}, {dx, max - a[0]}, {-dy, a[1] - min}, {dy, max - a[1]}};
            boolean fora = false;
            for (double[] c : pq) {
                if (c[0] == 0) { if (c[1] < 0) fora = true; continue; }
                double t = c[1] / c[0];
                if (c[0] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
            }
            if (fora || t0 > t1) { atual = null; continue; }
            double[] p0 = {a[0] + dx * t0, a[1] + dy * t0}, p1 = {a[0] + dx * t1, a[1] + dy * t1};
            if (atual == null || t0 > 0) { atual = new ArrayList<>(); atual.add(p0); partes.add(atual); }
            atual.add(p1);
            if (t1 < 1) atual = null;
        }
        return partes;
    }

    // ── protobuf ──

    private static final class Camada {
        final String nome;
        final List<String> chaves = new ArrayList<>();
        final List<String> valores = new ArrayList<>();
        final ByteArrayOutputStream elementos = new ByteArrayOutputStream();

        Camada(String nome) { this.nome = nome; }

        void elemento(int tipo, JSONObject props, List<List<double[]>> partes, boolean fechar) {
            ByteArrayOutputStream tags = new ByteArrayOutputStream();
            if (props != null) {
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String k = it.next();
                    varint(tags, indice(chaves, k));
                    // Each property value, numbers included, goes through optString and is later
                    // written as a string_value (Value field 1). The spec's float, double, int and
                    // bool kinds, which real tiles use for numeric fields, are never produced.
                    varint(tags, indice(valores, props.optString(k)));
                }
            }
            ByteArrayOutputStream geo = new ByteArrayOutputStream();
            int cx = 0, cy = 0;
            for (List<double[]> p : partes) {
                int n = p.size();
                for (int i = 0; i < n; i++) {
                    int px = (int) Math.round(p.get(i)[0]), py = (int) Math.round(p.get(i)[1]);
                    if (i == 0) varint(geo, 1 | (1 << 3));
                    if (i == 1) varint(geo, 2 | ((n - 1) << 3));
                    varint(geo, zigzag(px - cx));
                    varint(geo, zigzag(py - cy));
                    cx = px;
                    cy = py;
                }
                if (fechar) varint(geo, 7 | (1 << 3));
            }
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            campo(e, 2, tags.toByteArray());
            varint(e, 3 << 3);
            varint(e, tipo);
            campo(e, 4, geo.toByteArray());
            campo(elementos, 2, e.toByteArray());
        }

        byte[] bytes() {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            varint(c, 15 << 3);
            varint(c, 2);
            campo(c, 1, nome.getBytes(StandardCharsets.UTF_8));
            byte[] e = elementos.toByteArray();
            c.write(e, 0, e.length);
            for (String k : chaves) campo(c, 3, k.getBytes(StandardCharsets.UTF_8));
            for (String v : valores) {
                ByteArrayOutputStream val = new ByteArrayOutputStream();
                campo(val, 1, v.getBytes(StandardCharsets.UTF_8));
                campo(c, 4, val.toByteArray());
            }
            varint(c, 5 << 3);
            varint(c, EXTENSAO);
            return c.toByteArray();
        }

        private static int indice(List<String> lista, String s) {
            int i = lista.indexOf(s);
            if (i >= 0) return i;
            lista.add(s);
            return lista.size() - 1;
        }
    }

    private static int zigzag(int v) { return (v << 1) ^ (v >> 31); }

    private static void varint(ByteArrayOutputStream o, long v) {
        while ((v & ~0x7FL) != 0) {
            o.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        o.write((int) v);
    }

    /** Campo de tamanho variável (tipo 2). */
    private static void campo(ByteArrayOutputStream o, int numero, byte[] b) {
        varint(o, (numero << 3) | 2);
        varint(o, b.length);
        o.write(b, 0, b.length);
    }
}
