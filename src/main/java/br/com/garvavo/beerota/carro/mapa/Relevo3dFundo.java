package br.com.garvavo.beerota.carro.mapa;

/**
 * Casca de relevo 3D ao fundo da perspectiva: uma grade de faixas (do perto ao longe) por
 * colunas (de um lado ao outro), amostrada do terreno, projetada em perspectiva e colorida
 * por um sombreamento simples com a luz fixa. Vértices sem altura conhecida ficam
 * transparentes, e a opacidade cresce com a elevação aparente.
 * <p>
 * Pura (só Math).
 */
public final class Relevo3dFundo {

    /** Exagero vertical aplicado às alturas. */
    public static final double EXAGERO = 2.6;

    /** Saídas (vértices, cores e índices) — reusáveis. */
    public final float[] verts = new float[(COLUNAS + 1) * 2 * (RAIOS + 1)];
    /**
     * RAIOS + 1 bands of COLUNAS + 1 vertices each, with x and y per vertex: 45 × 33 = 1485
     * vertices, all reachable by the short indices.
     */
    public final int[] cores = new int[(COLUNAS + 1) * (RAIOS + 1)];
    /**
     * Six indices (two triangles) per quad: 44 quads across and 32 gaps between bands.
     */
    public final short[] indices = new short[COLUNAS * 6 * RAIOS];
    public int nIndices;

    /** Elevação aparente a partir da qual o relevo fica opaco. */
    static final double OPACO_EM = 40.0;

    /** Elevação aparente de cada vértice, guardada para o sombreamento. */
    private final double[] elevs;
    /** Distância de cada faixa. */
    private final double[] raios;
    /** Meia largura de cada faixa. */
    private final double[] meiasLarguras;
    /** Vértices com altura conhecida (NaN fica transparente). */
    private final boolean[] valido;

    public Relevo3dFundo() {
        elevs = new double[(COLUNAS + 1) * (RAIOS + 1)];
        raios = new double[RAIOS + 1];
        meiasLarguras = new double[RAIOS + 1];
        valido = new boolean[(COLUNAS + 1) * (RAIOS + 1)];
    }

    /** Altura do terreno (m) no ponto dado; NaN = desconhecida. */
    public interface Terreno {
        double altura(double leste, double norte);
    }

    /** Interpolação suave (smoothstep) de x entre a e b. */
    static double suave(double a, double b, double x) {
        // t is clamped to [0, 1], so x outside [a, b] gives exactly 0 or 1.
        double t = Math.min(1, Math.max(0, (x - a) / (b - a)));
        return t * t * (3 - t * 2);
    }

    /** Atenuação da elevação pela distância, relativa ao alcance. */
    public static double fade(double distancia, double alcance) {
        // The factor is 0 up to 15% of alcance and 1 from 50% on, so nearby elevation is
        // flattened. With alcance 1000 and distancia 300, t ≈ 0.43 gives about 0.39.
        return suave(alcance * 0.15, alcance * 0.5, distancia);
    }

    /** Elevação aparente (exagerada e atenuada) acima do nível base; 0 para NaN. */
    public static double elevacao(double alturaM, double nivelBase, double distancia, double alcance) {
        if (Double.isNaN(alturaM)) return 0;
        // Ground below the base level counts as 0. For example, 130 m over a base of 100 m at full
        // fade gives 30 × 2.6 = 78.
        return Math.max(0, alturaM - nivelBase) * EXAGERO * fade(distancia, alcance);
    }

    /**
     * Projeção perspectiva: grava [x, y, profundidade] em {@code out}.
     */
    public static void projetar(double normX, double emFrente, double altura, double escala,
                                double cx, double cy, double cosTilt, double sinTilt,
                                double foco, double[] out) {
        double cam = 1;
        if (foco > 0) {
            // cam grows with forward distance scaled by 1/foco. When foco ≤ 0, cam stays 1, which
            // is a parallel projection with no foreshortening.
            cam = 1 + (emFrente * cosTilt - altura * sinTilt) / foco;
        }
        out[2] = cam;
        // Clamping at 0.06 keeps points at or behind the camera from dividing by zero or flipping
        // sign. out[2] keeps the unclamped value.
        double div = Math.max(cam, 0.06);
        out[0] = normX * escala / div + cx;
        out[1] = cy - (emFrente * sinTilt + altura * cosTilt) * escala / div;
    }

    /**
     * Mistura dois RGB (só os 3 canais baixos).
     */
    private static int mistura(int a, int b, double t) {
        // Alpha is dropped and t outside [0, 1] is clamped, so the 1.6 gain used for shadow
        // saturates instead of overshooting.
        double u = Math.min(1, Math.max(0, t));
        double w = 1 - u;
        int r = (int) Math.round(((a >> 16) & 0xFF) * w + ((b >> 16) & 0xFF) * u);
        int g = (int) Math.round(((a >> 8) & 0xFF) * w + ((b >> 8) & 0xFF) * u);
        int bl = (int) Math.round((a & 0xFF) * w + (b & 0xFF) * u);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Monta a casca a partir do terreno. Devolve false quando não há nada a desenhar
     * (foco ou alcance inválidos, nenhum vértice acima de 1 m aparente, ou todos transparentes).
     */
    public boolean montar(Terreno t, double rumoGraus, double escala, double cx, double cy,
                          double cosTilt, double sinTilt, double foco, double alcance,
                          double meiaBase, double nivelBase, int corFundo, boolean dia) {
        nIndices = 0;
        // Returning here keeps foco a valid divisor in the half-width formula below.
        if (foco <= 0 || alcance <= 0) return false;
        double rum = Math.toRadians(rumoGraus);
        double sinRum = Math.sin(rum);
        double cosRum = Math.cos(rum);
        // Faixas do longe ao perto, mais densas perto.
        double distPerto = 0.10 * alcance;
        double distLonge = 1.80 * alcance;
        double[] tmp = new double[3];
        boolean muitoAlto = false;
        for (int d = 0; d <= RAIOS; d++) {
            double fd = d / (double) RAIOS;
            // d = 0 is the farthest band (1.8 × alcance) and d = RAIOS the nearest (0.1 ×
            // alcance). The 1.7 exponent packs bands toward the near end.
            double dist = distPerto + (distLonge - distPerto) * Math.pow(1 - fd, 1.7);
            // Half width grows with distance so each band covers the widening view. At dist 0 it
            // is 1.2 × meiaBase.
            double meia = (dist * cosTilt / foco + 1) * meiaBase * 1.2;
            raios[d] = dist;
            meiasLarguras[d] = meia;
            for (int lado = 0; lado <= LADOS; lado++) {
                double lateral = -meia + 2 * meia * lado / (double) LADOS;
                // Ponto da grade girado pelo rumo.
                double leste = lateral * cosRum + dist * sinRum;
                double norte = -lateral * sinRum + dist * cosRum;
                double cota = t.altura(leste, norte);
                // Vertex index is band-major: band d, then column lado.
                int idx = d * (LADOS + 1) + lado;
                valido[idx] = !Double.isNaN(cota);
                double zAp = elevacao(cota, nivelBase, dist, alcance);
                elevs[idx] = zAp;
                if (zAp > 1) muitoAlto = true;
                projetar(lateral, dist, zAp, escala, cx, cy, cosTilt, sinTilt, foco, tmp);
                verts[idx * 2] = (float) tmp[0];
                verts[idx * 2 + 1] = (float) tmp[1];
            }
        }
        // Sem relevo visível: nada a montar.
        if (!muitoAlto) return false;
        // Paleta: base, lado iluminado e lado em sombra.
        int base, luz, sombra;
        if (dia) {
            base = 0xB8BEC6;
            luz = 0xE8EBEE;
            sombra = 0x7C8594;
        } else {
            base = 0x2A3036;
            luz = 0x56616B;
            sombra = 0x0E1114;
        }
        // Direção da luz, normalizada.
        double norma = Math.sqrt(0.6 * 0.6 + 0.3 * 0.3 + 0.72 * 0.72);
        // lz is about 0.73. Flat ground (zero gradient) gives sl = lz and so keeps exactly the
        // base colour.
        double lx = -0.6 / norma, ly = -0.3 / norma, lz = 0.72 / norma;
        for (int d = 0; d <= RAIOS; d++) {
            // Band d - 1 is farther than d + 1. At the first and last band the difference becomes
            // one-sided.
            int dnear = Math.max(0, d - 1);
            int dfar = Math.min(RAIOS, d + 1);
            double passo = Math.abs(raios[dnear] - raios[dfar]);
            for (int i = 0; i <= LADOS; i++) {
                int k = d * (LADOS + 1) + i;
                int im = Math.max(0, i - 1);
                int ip = Math.min(LADOS, i + 1);
                int km = d * (LADOS + 1) + im;
                int kp = d * (LADOS + 1) + ip;
                // Gradientes da elevação na lateral e na distância.
                double gx = (elevs[kp] - elevs[km]) / ((ip - im) * (meiasLarguras[d] * 2.0 / LADOS));
                double gy = passo > 0
                        ? (elevs[dnear * (LADOS + 1) + i] - elevs[dfar * (LADOS + 1) + i]) / passo
                        : 0;
                double nx = -gx;
                double ny = -gy;
                double nl = Math.sqrt(nx * nx + ny * ny + 1);
                double sl = (nx * lx + ny * ly + lz) / nl;
                // Slopes lit more than flat ground blend toward luz, reaching it only at sl = 1.
                // Darker slopes blend toward sombra with a 1.6 gain, saturating once sl drops to
                // about 0.375 × lz.
                int cor = sl >= lz ? mistura(base, luz, (sl - lz) / (1 - lz))
                        : mistura(base, sombra, (lz - sl) / lz * 1.6);
                // Mistura com a cor de fundo conforme a distância.
                {
                    double de = 0.15 * alcance, am = 1.6 * alcance;
                    // The blend toward the background is at least 8% and at most 58%, rising
                    // between 0.15 and 1.6 × alcance. The alpha of corFundo is ignored.
                    cor = mistura(cor, corFundo & 0xFFFFFF,
                            (0.08 + suave(de, am, raios[d]) * 0.5));
                }
                // Opacidade cresce com a elevação; vértice sem altura fica transparente.
                int alfa;
                if (valido[k]) {
                    // A valid vertex at zero apparent elevation is also fully transparent. For
                    // example, 20 m apparent gives alpha 128.
                    alfa = (int) Math.round(Math.min(1, elevs[k] / OPACO_EM) * 255);
                } else {
                    alfa = 0;
                }
                cores[k] = (alfa << 24) | (cor & 0xFFFFFF);
            }
        }
        // Índices: por faixa, um quad entre a d e a próxima (2 tris) se algum vértice do quad é
        // visível; quad todo transparente fica de fora.
        int n = 0;
        for (int d = 0; d < RAIOS; d++) {
            for (int lado = 0; lado < LADOS; lado++) {
                int c = d * (LADOS + 1) + lado;
                int a0 = c, a1 = c + 1, b0 = c + LADOS + 1, b1 = b0 + 1;
                // A quad is kept if any corner has alpha above 0, so the surface fades out across
                // the triangles at its edges.
                if (cores[a0] >>> 24 == 0 && cores[a1] >>> 24 == 0
                        && cores[b0] >>> 24 == 0 && cores[b1] >>> 24 == 0) {
                    continue;
                }
                // The triangles are (a0, a1, b0) and (a1, b1, b0), with the same winding. b0 and
                // b1 lie on band d + 1, the nearer one.
                indices[n++] = (short) a0;
                indices[n++] = (short) a1;
                indices[n++] = (short) b0;
                indices[n++] = (short) a1;
                indices[n++] = (short) b1;
                indices[n++] = (short) b0;
            }
        }
        nIndices = n;
        return nIndices > 0;
    }

    private static final int RAIOS = 32;
    /** Colunas da grade. */
    public static final int COLUNAS = 44;
    public static final int LINHAS = 32;
    /**
     * LADOS equals COLUNAS: array sizes use one name and the loops the other.
     */
    private static final int LADOS = COLUNAS;
}
