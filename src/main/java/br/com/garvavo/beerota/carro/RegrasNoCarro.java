/*
 * Pure rules for the in-car destination list and route request. They validate and deduplicate
 * destinations, merge saved and recent ones in a fixed priority order, keep a bounded history of
 * chosen destinations, build the JSON body for a route request and format distances for display.
 * jaTem is the shared deduplication test behind juntar, resultados and lembrar, so one place
 * reached through different lists shows up once. The class holds no state besides its constants.
 */
package br.com.garvavo.beerota.carro;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RegrasNoCarro {
    /**
     * Two destinations closer than this many meters count as the same place in jaTem, whatever
     * their names.
     */
    static final double MESMO_LUGAR_M = 80;
    /**
     * Within this many meters, destinations whose accent-free, lower-cased names are equal also
     * count as the same place.
     */
    static final double MESMO_NOME_M = 1500;
    static final int MAX_LINHAS = 12;
    static final int MAX_RECENTES_DO_CARRO = 8;
    /**
     * Upper bound, in meters, for chegou.
     */
    static final int CHEGOU_M = 30;

    private RegrasNoCarro() {}

    static final class Destino {
        String id = "";
        String tipo = "";
        String nome = "";
        String detalhe = "";
        double lat;
        double lng;
        /**
         * Flat lat,lng pairs. With four or more values (at least two pairs) the destination is a
         * multi-point one, and jaTem compares it only with other multi-point destinations.
         */
        double[] pontos = new double[0];

        Destino() {}

        Destino(String tipo, String nome, String detalhe, double lat, double lng) {
            this.tipo = tipo == null ? "" : tipo;
            this.nome = nome == null ? "" : nome;
            this.detalhe = detalhe == null ? "" : detalhe;
            this.lat = lat; this.lng = lng;
        }

        /**
         * Rejects an empty name, NaN or out-of-range coordinates, and the exact point 0,0. For
         * example, lat 91 or lng -181 both fail.
         */
        boolean valido() {
            return !nome.isEmpty() && !Double.isNaN(lat) && !Double.isNaN(lng)
                    && Math.abs(lat) <= 90 && Math.abs(lng) <= 180
                    && !(lat == 0 && lng == 0);
        }
    }

    /**
     * A multi-point destination yields its pairs, with a trailing odd value dropped and a cap of
     * 24 pairs. For example, 51 values become 50, then 48. Any other destination yields its single
     * lat,lng.
     */
    static double[] alvosDe(Destino d) {
        if (d.pontos != null && d.pontos.length >= 4) {
            int limite = Math.min(d.pontos.length - d.pontos.length % 2, 24 * 2);
            double[] v = new double[limite];
            System.arraycopy(d.pontos, 0, v, 0, limite);
            return v;
        }
        return new double[]{ d.lat, d.lng };
    }

    /**
     * Builds {"pontos":[origin, targets...]} with an optional "rumo". The heading is folded into
     * 0..360 before rounding, so -10 becomes 350.
     */
    static String corpoDoCaminho(double origemLat, double origemLng,
                                 boolean temRumo, double rumo, double[] alvos) {
        StringBuilder sb = new StringBuilder("{\"pontos\":[")
                .append(ponto(origemLat, origemLng));
        // i + 1 < length skips an unpaired trailing value, and i / 2 < 24 keeps at most 24 targets
        // after the origin.
        for (int i = 0; i + 1 < alvos.length && i / 2 < 24; i += 2) {
            sb.append(',').append(ponto(alvos[i], alvos[i + 1]));
        }
        sb.append(']');
        if (temRumo) {
            sb.append(",\"rumo\":").append(Math.round(((rumo % 360) + 360) % 360));
        }
        return sb.append('}').toString();
    }

    private static String ponto(double lat, double lng) {
        // Locale.US forces a dot as the decimal separator, which keeps the JSON numbers valid on
        // devices with comma locales.
        return String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}", lat, lng);
    }

    /**
     * Returns "" for NaN or negative input. Under 1000 it rounds to the nearest 10 m with a floor
     * of 10: 3 gives "10 m", 994 gives "990 m" and 995 gives "1000 m". Under 10 km it prints one
     * decimal with a comma: 2345 gives "2,3 km". From 10 km up it prints whole kilometers: 12600
     * gives "13 km".
     */
    static String distancia(double m) {
        if (Double.isNaN(m) || m < 0) return "";
        if (m < 1000) {
            long passo = 10;
            long v = Math.max(passo, Math.round(m / passo) * passo);
            return v + " m";
        }
        double km = m / 1000;
        return km < 10
                ? String.format(Locale.US, "%.1f km", km).replace('.', ',')
                : Math.round(km) + " km";
    }

    /**
     * Decomposes to NFD, strips combining marks, lower-cases and collapses whitespace, so "  São
     * Paulo " becomes "sao paulo". Null gives "".
     */
    static String semAcento(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Returns true at the first entry of the same kind (multi-point or single) that lies within
     * MESMO_LUGAR_M, or within MESMO_NOME_M with an equal normalized name. An empty name never
     * matches by name.
     */
    static boolean jaTem(List<Destino> lista, Destino d) {
        boolean b = d.pontos != null && d.pontos.length >= 4;
        String nd = semAcento(d.nome);
        for (Destino x : lista) {
            if (b != (x.pontos != null && x.pontos.length >= 4)) continue;
            double dist = Extrapolador.distanciaM(x.lat, x.lng, d.lat, d.lng);
            if (dist < MESMO_LUGAR_M) return true;
            if (dist < MESMO_NOME_M && !nd.isEmpty() && nd.equals(semAcento(x.nome))) return true;
        }
        return false;
    }

    /**
     * The order is saved "casa", then "trabalho", then recents, then saved "salva", saved
     * "recente" and any other saved type. Because jaTem keeps the first match, an earlier group
     * hides a later duplicate, and truncation to max cuts from the end.
     */
    static List<Destino> juntar(List<Destino> salvos, List<Destino> recentes, int max) {
        List<Destino> out = new ArrayList<>();
        for (String tipo : new String[]{"casa", "trabalho"}) {
            for (Destino d : salvos) {
                if (tipo.equals(d.tipo) && d.valido() && !jaTem(out, d)) out.add(d);
            }
        }
        for (Destino r : recentes) {
            if (r.valido() && !jaTem(out, r)) out.add(r);
        }
        for (String tipo : new String[]{"salva", "recente"}) {
            for (Destino d : salvos) {
                if (tipo.equals(d.tipo) && d.valido() && !jaTem(out, d)) out.add(d);
            }
        }
        for (Destino d : salvos) {
            if (!"casa".equals(d.tipo) && !"trabalho".equals(d.tipo)
                    && !"salva".equals(d.tipo) && !"recente".equals(d.tipo)
                    && d.valido() && !jaTem(out, d)) {
                out.add(d);
            }
        }
        if (out.size() > max) out = new ArrayList<>(out.subList(0, max));
        return out;
    }

    /**
     * Walks the groups in order and skips null ones. Once max entries are collected, it keeps
     * iterating but adds nothing more.
     */
    static List<Destino> resultados(List<List<Destino>> grupos, int max) {
        List<Destino> out = new ArrayList<>();
        for (List<Destino> grupo : grupos) {
            if (grupo == null) continue;
            for (Destino d : grupo) {
                if (out.size() < max && d.valido() && !jaTem(out, d)) out.add(d);
            }
        }
        return out;
    }

    /**
     * With an anchor, the formatted distance goes first, as in "350 m · detail". Without an
     * anchor, or when the distance formats to "", only the stored detail is returned.
     */
    static String detalhe(Destino d, boolean temAncora, double ancoraLat, double ancoraLng) {
        String dist = temAncora ? distancia(Extrapolador.distanciaM(ancoraLat, ancoraLng, d.lat, d.lng))
                : "";
        if (dist.isEmpty()) return d.detalhe;
        if (d.detalhe.isEmpty()) return dist;
        return dist + " · " + d.detalhe;
    }

    /**
     * An invalid, "casa" or "trabalho" destination leaves a plain copy of the list. Otherwise a
     * "carro" copy goes first, followed by earlier entries that are not duplicates, until max is
     * reached. With max 1, only the new entry remains.
     */
    static List<Destino> lembrar(List<Destino> lista, Destino d, int max) {
        List<Destino> out = new ArrayList<>();
        if (d == null || !d.valido() || "casa".equals(d.tipo) || "trabalho".equals(d.tipo)) {
            out.addAll(lista);
            return out;
        }
        Destino novo = new Destino("carro", d.nome, d.detalhe, d.lat, d.lng);
        // The new entry shares the caller's pontos array rather than copying it.
        novo.pontos = d.pontos == null ? new double[0] : d.pontos;
        out.add(novo);
        for (Destino r : lista) {
            if (out.size() >= max) break;
            if (r.valido() && !jaTem(out, r)) out.add(r);
        }
        // The ids are written on the same objects taken from lista, so the caller's entries are
        // renumbered too.
        for (int i = 0; i < out.size(); i++) out.get(i).id = "c" + i;
        return out;
    }

    static boolean chegou(int faltamM) {
        // A negative remaining distance never counts as arrival. 0 through 30 inclusive does.
        return faltamM >= 0 && faltamM <= CHEGOU_M;
    }

    static boolean ignorarEstadoDoApp(boolean ativoNoCarro, boolean ativoNoApp) {
        // True only while navigation is active in the car and not in the app.
        return ativoNoCarro && !ativoNoApp;
    }
}
