/*
 * Builds Directions requests for Mapbox or OSRM, turns the parsed steps of a response into a Rota
 * of Manobra items with spoken lines, and projects a position onto the route line to get progress,
 * distance off the route and the next two maneuvers. On a new route, montar runs first and
 * completarFalas follows it. For each reading, situacao finds the position and falasEntre plays
 * the lines crossed since the previous progress value; primeiraFala gives the opening line. Vigia
 * decides when a reading should trigger a new request. Nothing here keeps shared state except the
 * Vigia instance the caller owns.
 */
package br.com.garvavo.beerota.carro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recálculo de rota feito no próprio processo do carro: monta os pedidos de
 * rota (Mapbox ou OSRM), remonta a resposta em manobras com falas e diz onde
 * a moto está no traçado.
 * <p>
 * Este arquivo não encosta em Android: o pedido, a vigia e as falas moram
 * em {@link RecalculoNoCarro}.
 */
final class RecalculoNativo {
    /** Leituras fora da rota seguidas; uma leitura dentro no meio já zera. */
    static final int LEITURAS_FORA = 3;
    /** Distância do traçado, em metros, a partir da qual a leitura conta como fora. */
    static final double FORA_M = 60.0;
    /** Intervalo mínimo entre dois pedidos. */
    static final long ESPERA_MS = 20_000L;

    private RecalculoNativo() {
    }

    /** Conta as leituras fora da rota e libera um pedido de cada vez. */
    static final class Vigia {
        /**
         * Streak of off-route readings; ultimoPedido starts at 0, so the first request is
         * throttled only if agora is below ESPERA_MS.
         */
        int foraSeguidas = 0;
        long ultimoPedido = 0;

        /** Diz se esta leitura pede um recálculo. */
        boolean leitura(boolean estadoVelho, double foraM, long agora) {
            // A reading while the app state is fresh, a NaN distance or one within 60 m (exactly 60
            // counts as inside) breaks the streak.
            if (!estadoVelho || Double.isNaN(foraM) || foraM <= FORA_M) {
                foraSeguidas = 0;
                return false;
            }
            foraSeguidas++;
            // Readings at 70, 80 and 90 m make the third return true if 20 s have passed since the
            // last request. The streak is not reset after a request, so further off-route readings
            // fire again every ESPERA_MS.
            if (foraSeguidas < LEITURAS_FORA) return false;
            if (agora - ultimoPedido < ESPERA_MS) return false;
            ultimoPedido = agora;
            return true;
        }
    }

    /** Uma manobra presa num ponto exato do traçado (metros desde o início). */
    static final class Manobra {
        /**
         * Set in montar as the sum of the distances of all earlier steps.
         */
        double emM;
        String tipo = "", mod = "", rua = "";
        /** Falas: a distância antes da manobra em que tocam + o texto ("Em 200 metros, vire…"). */
        double[] vozDistM = new double[0];
        /**
         * Parallel to vozDistM: index i of both arrays describes one line.
         */
        String[] vozTexto = new String[0];
    }

    /** Rota baixada: traçado [lat,lng] planos e as manobras. */
    static final class Rota {
        /**
         * Flat lat,lng pairs, so the length is twice the vertex count; situacao needs at least two
         * vertices (length 4).
         */
        double[] linha = new double[0];
        double distanciaM, duracaoS;
        final List<Manobra> manobras = new ArrayList<>();
    }

    /** Onde a moto está na rota e o que vem pela frente. */
    static final class Situacao {
        double progressoM;
        double foraM;
        Manobra proxima;
        int ateManobra;       // metros até a próxima manobra
        Manobra depois;
        int depoisDist;       // metros entre as duas manobras
        int restanteM, restanteS;
        double[] linha;       // geometria restante, [lat,lng] planos (pro mapa)
    }

    /** Monta a URL do Directions da Mapbox pra rota NOVA. */
    static String urlMapbox(double lat, double lng, boolean temRumo, double rumo,
                            double[] alvos, String token) {
        // pontos counts the origin; waypoints=0;(pontos-1) marks only the origin and the last
        // target as waypoints, so middle targets are passed through without splitting the route
        // into legs.
        int pontos = pontos(alvos);
        String path = coordenadas(lat, lng, alvos);
        return "https://api.mapbox.com/directions/v5/mapbox/driving/" + path
                + "?waypoints=0;" + (pontos - 1)
                + "&geometries=geojson&overview=full&steps=true"
                + "&voice_instructions=true&voice_units=metric&language=pt-BR"
                + "&continue_straight=true"
                + rumo(temRumo, rumo, pontos)
                + "&access_token=" + token;
    }

    /** Mesmo pedido, no servidor público do OSRM (sem chave). */
    static String urlOsrm(double lat, double lng, boolean temRumo, double rumo,
                          double[] alvos) {
        int pontos = pontos(alvos);
        return "https://router.project-osrm.org/route/v1/driving/"
                + coordenadas(lat, lng, alvos)
                + "?overview=full&geometries=geojson&steps=true"
                + rumo(temRumo, rumo, pontos);
    }

    /** Origem + até 24 alvos, no formato "lng,lat;lng,lat…" do Directions. */
    static String coordenadas(double lat, double lng, double[] alvos) {
        StringBuilder path = new StringBuilder(String.format(Locale.US,
                "%.6f,%.6f", lng, lat));
        // alvos holds lat,lng pairs but each coordinate is written lng first; an odd trailing
        // value is ignored, and at most 24 targets are written, giving 25 coordinates.
        for (int i = 0; i + 1 < alvos.length && i / 2 < 24; i += 2) {
            path.append(String.format(Locale.US, ";%.6f,%.6f",
                    alvos[i + 1], alvos[i]));
        }
        return path.toString();
    }

    static int pontos(double[] alvos) {
        // Mirrors the cap in coordenadas: 60 values give 30 targets, capped to 24, plus the
        // origin, so 25.
        return Math.min(24, alvos.length / 2) + 1;
    }

    /** Rumo só na origem (±45°); os outros pontos ficam em branco. */
    static String rumo(boolean temRumo, double rumo, int pontos) {
        if (!temRumo || pontos < 2) return "";
        // Normalizes into [0,360): -90 becomes 270.
        double rumoA = ((rumo % 360) + 360) % 360;
        StringBuilder bearings = new StringBuilder(String.format(Locale.US,
                "&bearings=%d,45", Math.round(rumoA)));
        // One empty entry per remaining coordinate; with pontos 3 and rumo -90 the result is
        // "&bearings=270,45;;".
        for (int i = 1; i < pontos; i++) bearings.append(';');
        return bearings.toString();
    }

    /** A moto onde está no traçado, ou null se nem tem linha válida. */
    static Situacao situacao(Rota rota, double lat, double lng) {
        if (rota == null || rota.linha.length < 4) return null;
        // proj is used as [segment index, progress in meters, distance off the line, fraction
        // along the segment].
        double[] proj = Extrapolador.naLinha(rota.linha, lat, lng);
        if (proj == null) return null;
        Situacao s = new Situacao();
        s.progressoM = proj[1];
        s.foraM = proj[2];
        for (int i = 0; i < rota.manobras.size(); i++) {
            Manobra m = rota.manobras.get(i);
            // The 3 m margin keeps a maneuver that has just been reached from showing as the next
            // one.
            if (m.emM > s.progressoM + 3) {
                s.proxima = m;
                s.ateManobra = (int) Math.round(m.emM - s.progressoM);
                if (i + 1 < rota.manobras.size()) {
                    s.depois = rota.manobras.get(i + 1);
                    s.depoisDist = (int) Math.round(s.depois.emM - m.emM);
                }
                break;
            }
        }
        s.restanteM = (int) Math.max(0, Math.round(rota.distanciaM - s.progressoM));
        // Scales the total duration by the remaining fraction: 10000 m, 600 s and 2500 m left give
        // 150 s.
        s.restanteS = rota.distanciaM > 0
                ? (int) Math.round(rota.duracaoS * (s.restanteM / rota.distanciaM)) : 0;
        // Primeiro vértice é o ponto projetado da moto; depois, o resto do traçado.
        int seg = (int) proj[0];
        // Vertices after the start of the segment: with 10 vertices and seg 3 that is 6, so
        // s.linha holds 7 points (14 values) with the projected point first.
        int resto = rota.linha.length / 2 - (seg + 1);
        s.linha = new double[resto * 2 + 2];
        s.linha[0] = rota.linha[seg * 2]
                + (rota.linha[seg * 2 + 2] - rota.linha[seg * 2]) * proj[3];
        s.linha[1] = rota.linha[seg * 2 + 1]
                + (rota.linha[seg * 2 + 3] - rota.linha[seg * 2 + 1]) * proj[3];
        System.arraycopy(rota.linha, (seg + 1) * 2, s.linha, 2, resto * 2);
        return s;
    }

    /** Falas que a moto cruzou ENTRE duas leituras: (de, ate]. */
    static List<String> falasEntre(Rota rota, double de, double ate) {
        List<String> out = new ArrayList<>();
        if (rota == null || ate <= de) return out;
        for (Manobra m : rota.manobras) {
            for (int i = 0; i < m.vozDistM.length; i++) {
                // at is the progress at which the line triggers; m.emM > ate drops lines of
                // maneuvers already passed. For a maneuver at 1000 m with a 200 m line, at is 800,
                // and a move from 780 to 820 plays it.
                double at = m.emM - m.vozDistM[i];
                if (at > de && at <= ate && m.emM > ate) out.add(m.vozTexto[i]);
            }
        }
        return out;
    }

    /** A primeira fala de uma rota nova, a partir do progresso atual. */
    static String primeiraFala(Rota rota, double progresso) {
        if (rota == null) return "";
        for (Manobra m : rota.manobras) {
            double dist = m.emM - progresso;
            // Maneuvers within 3 m count as reached; only the first one beyond that is considered,
            // because every path below returns.
            if (dist <= 3) continue;
            // Uma fala da própria manobra que ainda não ficou pra trás.
            for (int i = 0; i < m.vozDistM.length; i++) {
                // Takes a line that has not been passed yet and triggers at most 60 m beyond the
                // current distance: at dist 450, a 400 line is rejected and a 500 line is chosen.
                // Otherwise a generated sentence with the exact distance is used.
                if (m.vozDistM[i] >= dist - 1 && m.vozDistM[i] <= 60.0 + dist) {
                    return m.vozTexto[i];
                }
            }
            return textoSimples(m, dist);
        }
        return "";
    }

    /**
     * Tira o ponto cardeal da instrução e troca o "na"/"no" depois de
     * "Siga"/"Continue" por "pela"/"pelo". Se sobrar só o verbo, vira
     * "Siga em frente".
     */
    static String semPontoCardeal(String texto) {
        if (texto == null) return "";
        // Removes phrases such as "para o norte" or "sentido sul", then collapses spaces, removes
        // spaces before punctuation, and rewrites "Siga na"/"Continue no" into "pela"/"pelo".
        String t = texto.replaceAll("(?i)\\s*(para|rumo|em direção|na direção"
                        + "|sentido)\\s*(a|ao|à|o|de|do)?\\s*(o\\s+)?"
                        + "(norte|nordeste|leste|sudeste|sul|sudoeste|oeste|noroeste)\\b",
                        "")
                .replaceAll("(?i)\\b(sentido|direção)\\s+(norte|nordeste|leste|"
                        + "sudeste|sul|sudoeste|oeste|noroeste)\\b", "")
                .replaceAll("\\s{2,}", " ").replaceAll("\\s+([,.])", "$1")
                .trim()
                .replaceAll("^(?i)(Siga|Continue)\\s+na\\s+", "$1 pela ")
                .replaceAll("^(?i)(Siga|Continue)\\s+no\\s+", "$1 pelo ");
        // "Siga para o norte" shrinks to "Siga" and so becomes "Siga em frente".
        return t.matches("(?i)^(Siga|Continue)[.,]?$") ? "Siga em frente" : t;
    }

    static String textoSimples(Manobra m, double distM) {
        // contains also matches "slight left" or "sharp right".
        String lado = m.mod.contains("left") ? "esquerda"
                : m.mod.contains("right") ? "direita" : "";
        String verbo;
        switch (m.tipo) {
            case "arrive": return "Você está chegando ao destino";
            case "rotary":
            case "roundabout": verbo = "entre na rotatória"; break;
            case "fork":
                verbo = lado.isEmpty() ? "siga na bifurcação"
                        : "mantenha-se à " + lado;
                break;
            default: verbo = lado.isEmpty() ? "siga em frente" : "vire à " + lado;
        }
        // A frase leva a distância na frente ("Em 200 metros, vire à esquerda").
        String quando = distM >= 950 && distM < 1050 ? "Em 1 quilômetro, "
                : distM >= 1000 ? String.format(Locale.US, "Em %.1f quilômetros, ", distM / 1000.0).replace('.', ',')
                : distM >= 50 ? "Em " + (Math.round(distM / 50.0) * 50) + " metros, " : "";
        String frase = quando + verbo
                + (m.rua.isEmpty() ? "" : " na " + m.rua);
        // Safe to index 0 because verbo is never empty; 30 m before a right turn this gives "Vire
        // à direita".
        return Character.toUpperCase(frase.charAt(0)) + frase.substring(1);
    }

    /**
     * Dá falas (1 km, 400 m, 100 m, ou uma perto da manobra) às manobras
     * importantes que chegaram sem nenhuma.
     */
    static void completarFalas(Rota rota) {
        if (rota == null) return;
        // atual is the emM of the last important or voiced maneuver, so the generated lines for a
        // maneuver never reach back past that one.
        double atual = 0;
        for (Manobra m : rota.manobras) {
            boolean curva = m.mod.contains("left") || m.mod.contains("right")
                    || m.mod.equals("uturn");
            boolean importante = "arrive".equals(m.tipo) || curva
                    || m.tipo.contains("roundabout") || m.tipo.equals("rotary")
                    || m.tipo.equals("fork") || m.tipo.contains("ramp");
            if (!importante && m.vozDistM.length == 0) continue;
            double trecho = m.emM - atual;
            atual = m.emM;
            // Maneuvers that already have lines, or that are less than 15 m past the previous one,
            // are skipped but still move atual forward.
            if (m.vozDistM.length > 0 || trecho < 15) continue;
            List<Double> alvos = new ArrayList<>();
            if ("arrive".equals(m.tipo)) {
                // 150 m before arrival, or 10 m before the previous maneuver if it is closer:
                // trecho 80 gives 70.
                alvos.add(Math.min(150.0, trecho - 10));
            } else {
                // trecho 700 gives lines at 400 and 100. trecho 100 gives one line at 90. Between
                // 15 and 20 m the floor of 10 applies.
                if (trecho > 1500) alvos.add(1000.0);
                if (trecho > 600) alvos.add(400.0);
                if (trecho > 160) alvos.add(100.0);
                if (alvos.isEmpty()) alvos.add(Math.max(10.0, trecho - 10));
            }
            m.vozDistM = new double[alvos.size()];
            m.vozTexto = new String[alvos.size()];
            for (int i = 0; i < alvos.size(); i++) {
                m.vozDistM[i] = alvos.get(i);
                m.vozTexto[i] = textoSimples(m, alvos.get(i));
            }
        }
    }

    /**
     * Remonta uma resposta da Directions (Mapbox ou OSRM) em Rota. O "depart"
     * não vira manobra; as falas de cada step anunciam a manobra do step
     * seguinte.
     */
    static Rota montar(double[] linha, double distanciaM, double duracaoS,
                       double[] stepDist, String[] stepType, String[] stepMod,
                       String[] stepName, double[][] vozDistM, String[][] vozTexto) {
        Rota rota = new Rota();
        rota.linha = linha;
        rota.distanciaM = distanciaM;
        rota.duracaoS = duracaoS;
        double acum = 0;
        // Step index to maneuver; null for "depart" steps.
        Manobra[] porStep = new Manobra[stepDist.length];
        for (int i = 0; i < stepDist.length; i++) {
            if (!"depart".equals(stepType[i])) {
                Manobra m = new Manobra();
                // Steps depart 300 m, turn 500 m, arrive give the turn at 300 and the arrival at
                // 800.
                m.emM = acum;
                m.tipo = stepType[i] != null ? stepType[i] : "";
                m.mod = stepMod[i] != null ? stepMod[i] : "";
                m.rua = stepName[i] != null ? stepName[i] : "";
                porStep[i] = m;
                rota.manobras.add(m);
            }
            acum += stepDist[i];
        }
        // The lines of step i are heard while riding toward the end of that step, so they belong
        // to the maneuver of step i+1. Lines of the last step are dropped.
        for (int i = 0; i + 1 < stepDist.length; i++) {
            Manobra m = porStep[i + 1];
            if (m == null || vozDistM == null || vozDistM[i] == null || vozTexto[i] == null) continue;
            // The distance array is stored as given, while the texts go into a new array with the
            // cardinal direction removed.
            m.vozDistM = vozDistM[i];
            m.vozTexto = new String[vozTexto[i].length];
            for (int j = 0; j < m.vozTexto.length; j++) {
                // O ponto cardeal sai aqui, onde a fala é criada.
                m.vozTexto[j] = semPontoCardeal(vozTexto[i][j]);
            }
        }
        return rota;
    }
}
