/*
 * Builds the label for a group member, defaulting the name to "Piloto" and adding "atrás" when the
 * member is behind. Distances are formatted in metres below 995 m and in kilometres, with a comma
 * decimal, above that.
 */
package br.com.garvavo.beerota.carro;

import java.util.Locale;

final class GrupoNoCarro {

    private GrupoNoCarro() {}

    static String rotulo(String nome, double metros, boolean atras) {
        if (nome == null || nome.isEmpty()) nome = "Piloto";
        return nome + " · " + (atras ? "atrás · " : "") + distancia(metros);
    }

    static String distancia(double metros) {
        // NaN and negative distances give an empty string.
        if (!(metros >= 0)) return "";
        if (metros < 995) {
            // Rounds to 10 m with a minimum of 10. For example, 994 gives "990 m" and 3 gives "10
            // m".
            long m = Math.max(10, Math.round(metros / 10.0) * 10);
            return m + " m";
        }
        double km = metros / 1000.0;
        // One decimal below 9.95 km, so 1234 m gives "1,2 km"; beyond that the value is rounded to
        // whole kilometres.
        if (km < 9.95) return String.format(Locale.ROOT, "%.1f", km).replace('.', ',') + " km";
        return Math.round(km) + " km";
    }
}
