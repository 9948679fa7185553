/*
 * Holds the car map's fixed ARGB colours, all fully opaque, and its stroke widths, with a
 * light-theme variant of each. COR_VIA, COR_VIA_CLARO and LARGURA_VIA are indexed by the same road
 * class 0 to 7, the same count as the road paths in a decoded tile, so the three arrays must keep
 * equal length. The only logic is the congestion-to-colour switch.
 */
package br.com.garvavo.beerota.carro.mapa;

/**
 * Cores e larguras do mapa do carro, com as variantes do tema claro.
 */
public final class Estilo {

    /** Cor das vias por classe, da menor à maior. */
    public static final int[] COR_VIA = {
            0xFF30303A,
            0xFF3C3C48,
            0xFF4A4A56,
            0xFF52525E,
            0xFF5E5E6C,
            0xFF6C6C7A,
            0xFF767686,
            0xFF808092
    };

    /** Cor das vias por classe no tema claro. */
    public static final int[] COR_VIA_CLARO = {
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFF6DD,
            0xFFFFEDBA,
            0xFFFFE39A
    };

    /** Largura visual das vias por classe. */
    public static final float[] LARGURA_VIA = {
            1.1f, 2.2f, 3.9f, 5.0f, 6.1f, 7.2f, 8.3f, 8.8f
    };

    /** Largura mínima em px de uma via. */
    public static final float PIXEL_MINIMO_VIA = 1.6f;
    /** Contorno por fora da largura visual (cada lado). */
    public static final float CONTORNO_EXTRA = 1.3f;

    public static final float CONTORNO_PIXEL_CLARO = 2.4f;
    public static final float PIXEL_MINIMO_VIA_CLARO = 3.2f;
    public static final float PIXEL_MINIMO_TRILHA_CLARO = 2.0f;

    /** Contorno da via. */
    public static final int CONTORNO_VIA = 0xFF0C0C0E;
    /** Contorno da via no tema claro. */
    public static final int CONTORNO_VIA_CLARO = 0xFFAFB1B6;
    /**
     * Background and area fills come in dark and light pairs (FUNDO/FUNDO_CLARO, AGUA/AGUA_CLARO
     * and so on), so a theme switch swaps each constant for its partner.
     */
    public static final int FUNDO = 0xFF15161A;
    public static final int FUNDO_CLARO = 0xFFECEDEE;
    public static final int AGUA_CLARO = 0xFFBACCDE;
    public static final int VERDE_CLARO = 0xFFCFE2C4;
    public static final int PREDIO_CLARO = 0xFFDDDEDF;
    public static final int AREA_CLARO = 0xFFDFE0E2;   // "area" (pátio/galpão/terreno)

    public static final int AREA = 0xFF1B1B20;
    public static final int VERDE = 0xFF17241C;        // parque/mata
    public static final int AGUA = 0xFF0E1C2C;
    public static final int PREDIO = 0xFF26262D;
    public static final int ALERTA = 0xFFE4553B;
    public static final int AMBAR = 0xFFF2A541;

    /** Cor do trânsito por nível de congestionamento. */
    public static int corDoTransito(int nivel) {
        // Levels 1 to 3 get progressively darker reds. Zero, negative or higher levels fall to
        // AMBAR.
        switch (nivel) {
            case 3: return 0xFF8C0000;
            case 2: return 0xFFE3003B;
            case 1: return 0xFFFF4D6D;
            default: return AMBAR;
        }
    }

    private Estilo() {}
}
