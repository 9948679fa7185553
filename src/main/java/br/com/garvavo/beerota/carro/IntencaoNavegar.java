/*
 * Parses navigation intent data in geo:, geo.offline: or google.navigation: form into a Pedido,
 * which is either a point or a text search. Coordinates in a geo path take priority. Otherwise the
 * q parameter is tried as coordinates, then as "coordinates (name)", and finally as search text.
 * Null means the data is not usable.
 */
package br.com.garvavo.beerota.carro;

import java.net.URLDecoder;
import java.util.Locale;

final class IntencaoNavegar {

    static final String ACAO = "androidx.car.app.action.NAVIGATE";

    static final String SEM_NOME = "Destino";

    private IntencaoNavegar() {}

    static Pedido ler(String acao, String dados) {
        // The action must match exactly before the data is parsed.
        if (!ACAO.equals(acao)) return null;
        return ler(dados);
    }

    static Pedido ler(String dados) {
        if (dados == null) return null;
        String texto = dados.trim();
        int colon = texto.indexOf(':');
        if (colon < 0) return null;
        // The scheme is compared in lowercase, so "GEO:" is accepted.
        String esquema = texto.substring(0, colon).toLowerCase(Locale.ROOT);
        String resto = texto.substring(colon + 1);

        String pedacoPonto = "";
        String depoisDaInterrogacao;
        // For geo, the part before '?' is the point. google.navigation has no path, only a query,
        // and its leading '?' is optional.
        if (esquema.equals("geo") || esquema.equals("geo.offline")) {
            int query = resto.indexOf('?');
            pedacoPonto = query < 0 ? resto : resto.substring(0, query);
            depoisDaInterrogacao = query < 0 ? "" : resto.substring(query + 1);
        } else if (esquema.equals("google.navigation")) {
            depoisDaInterrogacao = resto.startsWith("?") ? resto.substring(1) : resto;
        } else {
            return null;
        }

        String q = parametro(depoisDaInterrogacao, "q");

        // Drops ';' parameters after the coordinates, so "1.5,2.5;u=10" is read as "1.5,2.5".
        String coordsSemDetalhe = pedacoPonto.contains(";")
                ? pedacoPonto.substring(0, pedacoPonto.indexOf(';')) : pedacoPonto;
        double[] direto = coordenada(coordsSemDetalhe);
        // The name comes from q only when q is not itself bare coordinates.
        if (direto != null) return Pedido.ponto(direto[0], direto[1], semCoordenada(q));

        if (q.isEmpty()) return null;
        String nomeVindo = "";
        String textoBusca = q;
        int abre = q.indexOf('(');
        // Handles the "a,b (Name)" form. Because abre must be above zero, a q that starts with '('
        // is not split.
        if (abre > 0 && q.endsWith(")")) {
            textoBusca = q.substring(0, abre).trim();
            nomeVindo = q.substring(abre + 1, q.length() - 1).trim();
        }
        double[] daBusca = coordenada(textoBusca);
        if (daBusca != null) return Pedido.ponto(daBusca[0], daBusca[1], nomeVindo);
        // Text shaped like a coordinate pair that fails validation, such as "95,10" or "0,0", is
        // rejected rather than searched.
        if (coordenada(q) == null && q.matches("^-?[0-9.]+\\s*,\\s*-?[0-9.]+$")) return null;
        return Pedido.busca(q);
    }

    private static String semCoordenada(String q) {
        if (q.isEmpty()) return "";
        int abre = q.indexOf('(');
        if (abre > 0 && q.endsWith(")")
                && coordenada(q.substring(0, abre)) != null) {
            return q.substring(abre + 1, q.length() - 1).trim();
        }
        return coordenada(q) != null ? "" : q;
    }

    static double[] coordenada(String texto) {
        if (texto == null) return null;
        // Requires exactly two comma-separated parts, so "1,2,3" is rejected.
        String[] p = texto.trim().split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim());
            double lng = Double.parseDouble(p[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            // A point at exactly 0,0, within 1e-9, is treated as no coordinate.
            if (Math.abs(lat) < 1e-9 && Math.abs(lng) < 1e-9) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    static String parametro(String query, String nome) {
        if (query == null || query.isEmpty()) return "";
        // The first matching key wins, and a key without '=' gives an empty value. If decoding
        // fails, only '+' is turned into a space. Runs of whitespace collapse to one space.
        for (String pedaco : query.split("&")) {
            int eq = pedaco.indexOf('=');
            String chave = eq < 0 ? pedaco : pedaco.substring(0, eq);
            if (!chave.equals(nome)) continue;
            String valor = eq < 0 ? "" : pedaco.substring(eq + 1);
            try {
                valor = URLDecoder.decode(valor, "UTF-8");
            } catch (Exception ignore) {
                valor = valor.replace('+', ' ');
            }
            return valor.trim().replaceAll("\\s+", " ");
        }
        return "";
    }

    static final class Pedido {
        final boolean temPonto;
        final double lat;
        final double lng;
        final String nome;
        final String texto;

        private Pedido(boolean temPonto, double lat, double lng, String nome, String texto) {
            this.temPonto = temPonto;
            this.lat = lat;
            this.lng = lng;
            this.nome = nome;
            this.texto = texto;
        }

        static Pedido ponto(double lat, double lng, String nome) {
            // A null or empty name becomes SEM_NOME.
            return new Pedido(true, lat, lng,
                    nome == null || nome.isEmpty() ? SEM_NOME : nome, "");
        }

        static Pedido busca(String texto) {
            // A search carries NaN coordinates, and temPonto is false.
            return new Pedido(false, Double.NaN, Double.NaN, "", texto);
        }

        @Override
        public String toString() {
            return temPonto
                    ? String.format(Locale.US, "ponto %.5f,%.5f \"%s\"", lat, lng, nome)
                    : "busca \"" + texto + "\"";
        }
    }
}
