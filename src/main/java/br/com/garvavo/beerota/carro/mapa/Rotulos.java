package br.com.garvavo.beerota.carro.mapa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Nomes de rua no mapa do carro: escolha determinística com reserva por prioridade.
 * Cada rua tenta o nome inteiro, depois abreviado, depois sem o tipo, em trechos quase
 * retos; a placa não pode encostar numa caixa já reservada nem repetir o mesmo nome perto.
 * Pura: mede por interface e trabalha em pontos de tela; sem Android.
 */
public final class Rotulos {

    /** Rua com a geometria já em pontos do mapa (x0,y0,x1,y1,...). */
    public static final class Rua {
        public final int classe;      // quanto maior, antes escolhida e antes reservada
        public final String texto;
        public final float[] px;

        public Rua(int classe, String texto, float[] px) {
            this.classe = classe;
            this.texto = texto;
            this.px = px;
        }
    }

    /** Placa decidida: ponto, rotação em graus, texto e classe. */
    public static final class Rotulo {
        public final float x, y, graus;
        public final String texto;
        public final int classe;

        Rotulo(float x, float y, float graus, String texto, int classe) {
            this.x = x;
            this.y = y;
            this.graus = graus;
            this.texto = texto;
            this.classe = classe;
        }
    }

    /** Mede a largura de um texto na fonte de desenho. */
    public interface Medidor {
        float largura(String texto);
    }

    private Rotulos() {
    }

    /**
     * Escolhe as placas do quadro.
     *
     * @param alturaTexto  altura do texto; a margem em volta de cada caixa é 0,6× dela
     * @param ocupados     caixas já reservadas (a lista é copiada, não alterada)
     * @param limite       teto de placas no quadro
     */
    public static List<Rotulo> escolher(List<Rua> ruas, Medidor medidor,
                                        float larguraMapa, float alturaMapa,
                                        float alturaTexto,
                                        List<float[]> ocupados, int limite) {
        // Maior classe primeiro: avenida aceita ANTES de a travessa reservar o espaço.
        List<Rua> ordem = new ArrayList<>(ruas);
        // Sorted by descending classe. Collections.sort is stable, so equal classes keep input
        // order and the result is deterministic.
        Collections.sort(ordem, (a, b) -> b.classe - a.classe);
        List<float[]> reservas = new ArrayList<>(ocupados);
        Map<String, List<float[]>> porNome = new HashMap<>();
        List<Rotulo> feitos = new ArrayList<>();
        float margem = alturaTexto * 0.6f;
        for (Rua rua : ordem) {
            if (feitos.size() >= limite) break;
            // Versions go from longest to shortest. A version equal to the previous one is
            // skipped; the first and third are never compared.
            String[] versoes = {rua.texto, abreviar(rua.texto), semTipo(rua.texto)};
            boolean ok = false;
            // The loop stops at the first version that placed anything, so shorter versions of the
            // same street are not tried after that.
            for (int v = 0; v < versoes.length && !ok; v++) {
                if (v > 0 && versoes[v].equals(versoes[v - 1])) continue;
                // The strict 18° is tried first; 30° is used only when no placa of this version
                // fits at 18°.
                double[] tolerancias = {18, 30};
                for (double tol : tolerancias) {
                    if (colocar(rua, versoes[v], tol, medidor, larguraMapa, alturaMapa,
                            alturaTexto, margem, reservas, porNome,
                            feitos, limite)) {
                        ok = true;
                        break;
                    }
                }
            }
        }
        return feitos;
    }

    /** true se colocou ao menos uma placa desta versão do nome (ou chegou ao limite). */
    private static boolean colocar(Rua rua, String texto, double tolGraus, Medidor medidor,
                                   float larguraMapa, float alturaMapa, float alturaTexto,
                                   float margem, List<float[]> reservas,
                                   Map<String, List<float[]>> porNome,
                                   List<Rotulo> feitos, int limite) {
        float larguraTexto = medidor.largura(texto);
        if (larguraTexto <= 0f) return false;
        // A run must exceed the text width by 1.5 text heights. For example, 80-point text at
        // height 12 needs 98.
        float necessario = larguraTexto + alturaTexto * 1.5f;
        float[] poly = rua.px;
        int n = poly.length / 2;
        boolean por = false;
        int i = 0;
        // Polylines with fewer than two points place nothing.
        while (i < n - 1) {
            // Trecho quase reto a partir do segmento i.
            double bearing = Math.atan2(poly[i * 2 + 3] - poly[i * 2 + 1],
                    poly[i * 2 + 2] - poly[i * 2]);
            double total = 0;
            int fim = i;
            for (int j = i; j < n - 1; j++) {
                double ang = Math.atan2(poly[(j + 1) * 2 + 1] - poly[j * 2 + 1],
                        poly[(j + 1) * 2] - poly[j * 2]);
                // The angle difference is wrapped into [0, π], so a bearing of 170° against −170°
                // gives 20°, not 340°.
                double diff = Math.abs((ang - bearing + Math.PI * 3) % (Math.PI * 2) - Math.PI);
                // The first segment is always taken, so a run covers at least one segment.
                if (diff > Math.toRadians(tolGraus) && j > i) break;
                total += Math.hypot(poly[(j + 1) * 2] - poly[j * 2],
                        poly[(j + 1) * 2 + 1] - poly[j * 2 + 1]);
                fim = j + 1;
            }
            if (total >= necessario) {
                Rotulo r = noMeio(poly, i, fim, total, texto, rua.classe);
                // 320 = distância mínima entre placas do mesmo nome.
                if (r != null && dentro(r, larguraMapa, alturaMapa, larguraTexto, alturaTexto)
                        && longeDoMesmo(porNome, r, 320f)) {
                    // The reserved box includes the margin; the edge test in dentro does not use
                    // it.
                    float[] caixa = caixa(r, larguraTexto + margem, alturaTexto + margem);
                    if (!encosta(caixa, reservas)) {
                        reservas.add(caixa);
                        feitos.add(r);
                        List<float[]> lista = porNome.get(r.texto);
                        if (lista == null) {
                            lista = new ArrayList<>();
                            porNome.put(r.texto, lista);
                        }
                        lista.add(new float[]{r.x, r.y});
                        por = true;
                        // Reaching the limit returns true, which also ends the caller's version
                        // loop.
                        if (feitos.size() >= limite) return true;
                    }
                }
            }
            // The next run starts where this one ended, and i + 1 guarantees the loop always
            // advances.
            i = Math.max(fim, i + 1);
        }
        return por;
    }

    /* ------------------------- abreviação e limpeza ------------------------ */

    private static final String[][] ABREV = {
            {"Avenida", "Av."}, {"Rua", "R."}, {"Travessa", "Tv."},
            {"Rodovia", "Rod."}, {"Alameda", "Al."}, {"Praça", "Pç."},
            {"Estrada", "Estr."},
            {"Doutor", "Dr."}, {"Doutora", "Dra."}, {"Professor", "Prof."},
            {"Professora", "Profa."}, {"Engenheiro", "Eng."}, {"Coronel", "Cel."},
            {"Presidente", "Pres."}, {"Governador", "Gov."},
            {"General", "Gen."}, {"Major", "Maj."},
            {"Capitão", "Cap."}, {"Tenente", "Ten."}, {"Padre", "Pe."},
            {"Santo", "S."}, {"Santa", "Sta."}, {"São", "S."},
            {"Senador", "Sen."}, {"Deputado", "Dep."}, {"Vereador", "Ver."}};

    /**
     * Abrevia títulos e tipos (mantém o último componente inteiro — ali mora o nome).
     */
    public static String abreviar(String texto) {
        if (texto == null) return "";
        // Blank text gives an empty string, and runs of whitespace collapse to single spaces.
        String[] partes = texto.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < partes.length; i++) {
            String p = partes[i];
            // The last word is never abbreviated, so "Rua Doutor Santo" becomes "R. Dr. Santo".
            if (i < partes.length - 1) {
                for (String[] a : ABREV) {
                    // The first matching entry wins, ignoring case. "Santo" and "São" both become
                    // "S.".
                    if (a[0].equalsIgnoreCase(p)) {
                        p = a[1];
                        break;
                    }
                }
            }
            if (out.length() > 0) out.append(' ');
            out.append(p);
        }
        return out.toString();
    }

    /**
     * Tira o prefixo de tipo (por extenso ou abreviado) quando o resto começa em maiúscula:
     * "Avenida Caminho de Areia" -> "Caminho de Areia".
     */
    public static String semTipo(String texto) {
        if (texto == null) return "";
        String t = texto.trim();
        String[] tipos = {"Avenida ", "Rua ", "Travessa ", "Rodovia ", "Alameda ",
                "Praça ", "Estrada ", "Av. ", "R. ", "Tv. ", "Rod. ", "Al. ", "Pç. "};
        for (String tipo : tipos) {
            if (t.regionMatches(true, 0, tipo, 0, tipo.length())
                    && t.length() > tipo.length() + 3) {
                String resto = t.substring(tipo.length()).trim();
                // Only the first matching type is tried. If the rest starts in lowercase, as in
                // "Rua do Sol", the whole text is returned.
                if (Character.isUpperCase(resto.charAt(0))) return resto;
                break;
            }
        }
        return t;
    }

    /* ------------------------------ geometria ------------------------------ */

    /**
     * Ponto a meia distância do trecho [i0, i1] por comprimento, com a rotação da corda do
     * trecho mantida entre -90° e 90°.
     */
    private static Rotulo noMeio(float[] poly, int i0, int i1, double total, String texto, int classe) {
        double metade = total / 2.0;
        double acum = 0;
        for (int j = i0; j < i1; j++) {
            double dx = poly[(j + 1) * 2] - poly[j * 2];
            double dy = poly[(j + 1) * 2 + 1] - poly[j * 2 + 1];
            double seg = Math.hypot(dx, dy);
            // Zero-length segments are skipped, and a run made only of them yields null.
            if (acum + seg >= metade && seg > 0) {
                double t = (metade - acum) / seg;
                float x = (float) (poly[j * 2] + dx * t);
                float y = (float) (poly[j * 2 + 1] + dy * t);
                // The angle comes from the run's chord, not the local segment. Folding it into
                // [-90°, 90°] keeps text from reading upside down: 135° becomes −45°.
                double graus = Math.toDegrees(Math.atan2(
                        poly[i1 * 2 + 1] - poly[i0 * 2 + 1],
                        poly[i1 * 2] - poly[i0 * 2]));
                if (graus > 90) graus -= 180;
                if (graus < -90) graus += 180;
                return new Rotulo(x, y, (float) graus, texto, classe);
            }
            acum += seg;
        }
        return null;
    }

    private static boolean dentro(Rotulo r, float larguraMapa, float alturaMapa,
                                  float larguraTexto, float alturaTexto) {
        // The larger dimension is used for both axes, plus 4 points, so the placa stays inside at
        // any rotation.
        float meia = Math.max(larguraTexto, alturaTexto) / 2f + 4;
        return r.x > meia && r.y > meia && r.x < larguraMapa - meia && r.y < alturaMapa - meia;
    }

    private static boolean longeDoMesmo(Map<String, List<float[]>> porNome, Rotulo r,
                                        float minimo) {
        List<float[]> lista = porNome.get(r.texto);
        if (lista == null) return true;
        for (float[] o : lista) {
            if (Math.hypot(o[0] - r.x, o[1] - r.y) < minimo) return false;
        }
        return true;
    }

    /** Caixa alinhada aos eixos que envolve a placa rotacionada. */
    private static float[] caixa(Rotulo r, float comprimento, float altura) {
        double a = Math.toRadians(r.graus);
        double ca = Math.abs(Math.cos(a)), sa = Math.abs(Math.sin(a));
        // These are the half extents of the rotated rectangle's bounding box. For example, 100 ×
        // 20 at 90° gives w 10 and h 50.
        float w = (float) (comprimento * ca + altura * sa) / 2f;
        float h = (float) (comprimento * sa + altura * ca) / 2f;
        return new float[]{r.x - w, r.y - h, r.x + w, r.y + h};
    }

    private static boolean encosta(float[] a, List<float[]> outras) {
        for (float[] b : outras) {
            // The comparisons are strict, so boxes that only share an edge do not count as
            // touching.
            if (a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) return true;
        }
        return false;
    }
}
