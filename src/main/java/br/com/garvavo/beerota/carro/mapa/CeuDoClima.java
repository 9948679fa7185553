/*
 * Computes the sun's altitude for a given instant and position, then derives the map's ground,
 * canopy and water colours from it. Those colours are blended across three altitude bands and then
 * pulled toward a sky tone set by cloud, rain and fog. clima separately turns a weather condition
 * string into rain, puddle and detail factors. alturaDoSol feeds ceu, which does every blend
 * through misturar; all methods are static and keep no state.
 */
package br.com.garvavo.beerota.carro.mapa;

/**
 * Paleta e céu do mapa derivados do <b>sol daquele lugar, naquele instante</b>,
 * com o clima do ponto misturado por cima. Tudo físico, nada sorteado: com a
 * hora e o local conhecidos, a altura do sol sai conta.
 */
public final class CeuDoClima {

    /** último recuo do sol abaixo do horizonte: crepúsculo acaba, vira noite */
    private static final double CREPUSCULO_ABAIXO = -6;
    /** primeiro avanço do sol acima do horizonte: vira pôr do sol, não dia ainda */
    private static final double MANHA_ACIMA = 6;
    /** a partir daqui o sol já pinta o dia todo */
    private static final double DIA_ACIMA = 20;

    /** paleta {chão, dossel, água} por momento — a do céu sai daqui */
    private static final int[] NOITE = {0x04070F, 0x16233F, 0x0B1220};
    private static final int[] POR_DO_SOL = {0x34457F, 0xFF9B4E, 0xB98264};
    private static final int[] DIA = {0x2F78D0, 0xB9D8F3, 0xD4E4F2};

    private CeuDoClima() {}

    /**
     * Altura do sol no instante/lugar, em graus acima do horizonte (negativo =
     * abaixo). Fórmula clássica de posição solar, mais que suficiente pra
     * escolher a paleta do céu.
     */
    public static double alturaDoSol(long timestampMs, double lat, double lon) {
        // Milliseconds since the Unix epoch become a Julian date, minus the J2000 Julian date, so
        // d is fractional days since J2000; it is negative for earlier instants.
        double d = timestampMs / 86400000.0 + 2440587.5 - 2451545.0;   // dias desde J2000
        double g = Math.toRadians(357.528 + 0.9856003 * d);            // anomalia média
        // longitude eclíptica do sol (termos do equação do centro até 2º harmônico)
        double q = ((280.460 + 0.9856474 * d) % 360) + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
        double lambda = Math.toRadians(q);
        double eps = Math.toRadians(23.439 - 0.0000004 * d);           // obliquidade
        double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));     // declinação do sol
        // tempo sideral em graus (0 a 360) somado à longitude; menos a ascensão reta dá o ângulo horário
        double gha = ((18.697374558 + 24.06570982441908 * d) % 24 + 24) % 24 * 15 + lon;
        // The sidereal-time term above is wrapped into 0 to 24 hours by the double modulo, because
        // Java's % keeps the sign. It is then times 15 for degrees, plus east longitude.
        // Subtracting the right ascension from atan2 gives the hour angle in radians; only its
        // cosine is used, so it needs no wrapping.
        double ha = Math.toRadians(gha) - Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda));
        double phi = Math.toRadians(lat);
        // The result always lies between -90 and 90 degrees, because asin bounds it.
        return Math.toDegrees(Math.asin(
                Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(ha)));
    }

    /**
     * Blends two 0xRRGGBB colours one channel at a time: shifts 16, 8 and 0 pick red, green and
     * blue, each is interpolated and rounded, then masked back into place. Example: a=0x000000,
     * b=0x0000FF, t=0.5 gives a blue of 127.5, which rounds to 128, so the result is 0x000080.
     * Bits above 24, such as alpha, are never copied, and t is not clamped.
     */
    public static int misturar(int a, int b, double t) {
        int r = 0;
        for (int s = 16; s >= 0; s -= 8) {
            int ca = a >> s & 0xFF;
            r |= (((int) Math.round(ca + (((b >> s) & 0xFF) - ca) * t)) & 0xFF) << s;
        }
        return r;
    }

    /**
     * Três cores do mapa pro instante: {chão, dossel, água}. A mistura
     * acompanha a altura do sol, contínua. Nuvem e chuva puxam as três cores
     * para a cor do céu (mais cobertura = mais céu).
     */
    public static int[] ceu(double altSol, double nuvem, double chuva, double neblina) {
        int[] a, b;
        double t;
        // Worked example: altSol 0 falls in the second band, so the blend runs from NOITE to
        // POR_DO_SOL with t=(0+6)/12=0.5. At 13 degrees the third band gives t=(13-6)/14=0.5. In
        // the outer bands both ends are the same palette, so t has no effect.
        if (altSol < CREPUSCULO_ABAIXO) { a = NOITE; b = NOITE; t = 0; }
        else if (altSol < MANHA_ACIMA) { a = NOITE; b = POR_DO_SOL; t = (altSol - CREPUSCULO_ABAIXO) / (MANHA_ACIMA - CREPUSCULO_ABAIXO); }
        else if (altSol < DIA_ACIMA) { a = POR_DO_SOL; b = DIA; t = (altSol - MANHA_ACIMA) / (DIA_ACIMA - MANHA_ACIMA); }
        else { a = DIA; b = DIA; t = 0; }

        int chao = misturar(a[0], b[0], t);
        int dossel = misturar(a[1], b[1], t);
        int agua = misturar(a[2], b[2], t);

        // céu: clareia com o sol; chuva e neblina puxam para o tom mais fechado
        double livre = Math.max(0, Math.min(1, (altSol + 6) / 26));
        // livre ramps from 0 at -6 degrees to 1 at 20 degrees, clamped; a sun at 7 degrees gives
        // 13/26=0.5.
        int ceuNoite = misturar(0x1A1E25, 0x9AA3AD, livre);
        int ceuDia = misturar(0x0C0F14, 0x4A5058, livre);
        // Cover weight, e.g. nuvem 0.8 and chuva 0.4 give 0.6+0.1=0.7.
        double fundoCeu = Math.min(1, 0.75 * nuvem + 0.25 * chuva);
        // Rain and fog move the sky tone from ceuNoite toward ceuDia; fog of 1 alone already
        // reaches the end.
        int ceu = misturar(ceuNoite, ceuDia, Math.min(1, 0.7 * chuva + neblina));
        chao = misturar(chao, ceu, fundoCeu);
        // Canopy and water always move at least 0.15 and 0.1 toward the sky, even with no cover.
        dossel = misturar(dossel, ceu, Math.min(1, 0.15 + fundoCeu));
        agua = misturar(agua, ceu, Math.min(1, fundoCeu + 0.1));
        return new int[]{chao, dossel, agua};
    }

    /**
     * Fatores de CHUVA pra pintura: {chuva, poça, detalhe} de 0 a 1, pela
     * condição do tempo; na chuva, a poça sobe com a enchente.
     */
    public static double[] clima(String condicao, int enchente) {
        // A leading "lua", with or without an underscore, is rewritten to "sol_". Null is treated
        // as no condition and ends at the default.
        String c = condicao == null ? "" : condicao.replaceFirst("^lua_?", "sol_");
        // The first matching word wins, so a condition naming both storm and rain gets the storm
        // triple.
        if (c.contains("tempestade") || c.contains("trovoada")) {
            return new double[]{1, 1, 1};                 // chuva forte: tudo no limite
        }
        if (c.contains("chuva")) {
            // A flood level of 2 or more raises the puddle factor from 0.6 to 0.8.
            return new double[]{1, enchente >= 2 ? 0.8 : 0.6, 0};
        }
        if (c.contains("garoa")) {
            return new double[]{1, 0.4, 0};               // poça fina, sem detalhe
        }
        if (c.contains("neblina")) {
            return new double[]{0.9, 0.2, 0};
        }
        if (c.contains("nublado")) {
            return new double[]{0.85, 0, 0};
        }
        if (c.contains("parcial")) {
            return new double[]{0.4, 0, 0};
        }
        // Any condition matching none of the words gets a light 0.1 rain factor and nothing else.
        return new double[]{0.1, 0, 0};
    }
}
