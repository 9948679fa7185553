package br.com.garvavo.beerota.carro.mapa;

/**
 * O RELEVO do mapa: hillshade (sombreamento) calculado a partir de blocos de altura em
 * codificação terrarium, para desenhar sobre o base.
 */
public final class Relevo {
    private Relevo() {}

    /** O arquivo PMTiles com os blocos de altura. */
    public static final String URL = "https://tiles.example/relevo.pmtiles";

    /** Zoom dos blocos de relevo. */
    public static final int Z = 11;

    /** Lado do bloco, em pontos. */
    public static final int N = 256;

    /** Quantidade de faixas de azimute (leque de 22,5°). */
    public static final int FAIXAS = 16;

    /** Altura da luz acima do horizonte, em graus. */
    static final double LUZ_ALTURA = 40;

    /** Exagero vertical aplicado às inclinações. */
    static final double EXAGERO = 2.8;

    /** Quantos graus a luz fica à esquerda da direção da faixa. */
    static final double LUZ_ESQUERDA = 35;

    /** A altura do pixel terrarium: valor codificado {@code R·256 + G + B/256 − 32768}. */
    public static float altura(int argb) {
        // For example, R=128, G=0, B=0 gives 0 m, and R=128, G=100 gives 100 m.
        return ((argb >> 16) & 255) * 256f + ((argb >> 8) & 255) + (argb & 255) / 256f - 32768f;
    }

    /** O tile inteiro de uma vez (um {@code float[]}). */
    public static float[] alturas(int[] px) {
        float[] h = new float[px.length];
        for (int i = 0; i < h.length; i++) h[i] = altura(px[i]);
        return h;
    }

    /** Metros de terra por pixel de um tile de 256 no zoom {@code z}, na latitude dada. */
    public static double metrosPorPonto(int z, double latGraus) {
        // At the equator, z=11 gives 40075016.686 / 524288 ≈ 76.4 m per pixel.
        return Math.cos(Math.toRadians(latGraus)) * 40075016.686 / ((1L << z) * 256.0);
    }

    /** A latitude do centro da linha {@code y} de blocos (Web Mercator) no zoom 11. */
    public static double latitudeDoBloco(int y) {
        // This is the inverse Web Mercator formula, atan(sinh(m)). The +0.5 takes the row center.
        double m = Math.PI - (y + 0.5) * 2 * Math.PI / (1 << Z);
        return Math.toDegrees(Math.atan(0.5 * (Math.exp(m) - Math.exp(-m))));
    }

    /** A faixa de azimute (16 direções em leque de 22,5°): 0 = norte, sentido horário. */
    public static int faixa(double graus) {
        // The first step folds negative angles into 0..360. The +0.5 rounds to the nearest band,
        // and %FAIXAS wraps 348.75..360 back to 0. For example, -10° maps to band 0.
        return (int) Math.floor((((graus % 360) + 360) % 360) / 22.5 + 0.5) % FAIXAS;
    }

    /** O azimute da luz para uma faixa: a direção da faixa menos {@link #LUZ_ESQUERDA}, em 0..360. */
    public static double azimuteDaLuz(int faixa) {
        // Band 0 gives 360 - 35 = 325°.
        return ((faixa * 22.5 - LUZ_ESQUERDA) % 360 + 360) % 360;
    }

    /**
     * O hillshade clássico (Horn) sobre uma grade {@code n×n} de alturas. Só as encostas
     * menos iluminadas que o plano recebem sombra: alfa {@code -luz·380}, limitado a 120;
     * alfas até 2 saem transparentes. {@code temaEscuro} troca a cor da sombra.
     */
    public static int[] sombrear(float[] h, int n, double metrosPorPonto, double azimuteGraus, boolean temaEscuro) {
        int[] px = new int[n * n];
        double a = Math.toRadians(azimuteGraus), e = Math.toRadians(LUZ_ALTURA);
        double lx = Math.sin(a) * Math.cos(e), ly = Math.cos(a) * Math.cos(e), lz = Math.sin(e);
        int sombra = temaEscuro ? 0x5D6372 : 0x000000;
        int claro = temaEscuro ? 0xFFFFFF : 0x9AA0A8;
        for (int y = 0; y < n; y++) {
            // Neighbors are clamped at the tile edges, so the step is 1 pixel there instead of 2.
            int ym = Math.max(0, y - 1), yp = Math.min(n - 1, y + 1);
            for (int x = 0; x < n; x++) {
                int xm = Math.max(0, x - 1), xp = Math.min(n - 1, x + 1);
                double dx = (h[ym * n + xp] + h[y * n + xp] * 2f + h[yp * n + xp]
                                - (h[ym * n + xm] + h[y * n + xm] * 2f + h[yp * n + xm]))
                        / ((xp - xm) * (8 * metrosPorPonto) / 2) * -EXAGERO;
                double dy = (h[ym * n + xm] + h[ym * n + x] * 2f + h[ym * n + xp]
                                - (h[yp * n + xm] + h[yp * n + x] * 2f + h[yp * n + xp]))
                        / (8 * metrosPorPonto * (yp - ym) / 2) * -EXAGERO;
                // Subtracting sin(e) makes flat ground give exactly 0, so only slopes darker than
                // the plane are shaded.
                double luz = (dx * lx + dy * ly + lz) / Math.sqrt(dx * dx + dy * dy + 1) - Math.sin(e);
                int alpha;
                int cor;
                if (luz < 0) {
                    // For example, luz -0.1 gives alpha 38.
                    alpha = (int) Math.min(120, -luz * 380);
                    cor = sombra;
                } else { alpha = 0; cor = claro; }
                px[y * n + x] = alpha <= 2 ? 0 : (alpha << 24) | cor;
            }
        }
        return px;
    }
}
