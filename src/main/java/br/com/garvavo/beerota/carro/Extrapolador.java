/*
 * Geometry and timing helpers that keep the car view current between app updates. ajustar moves
 * the last app position to a fresh GPS fix and shortens the remaining distances. naLinha and
 * naRota project a position onto a route stored as flat lat,lng pairs and trim the part already
 * driven. rumoPorAncora and rumoNavegando choose a heading, and VelVisivel debounces the speed
 * shown. Point-to-point distances use the haversine formula on a 6371 km sphere, while naLinha
 * uses a flat local projection in metres.
 */
package br.com.garvavo.beerota.carro;

final class Extrapolador {

    static final long ESTADO_PARADO_MS = 4000;

    static final long FIXO_VELHO_MS = 5000;

    static final long FIXO_SEM_ROTA_MS = 3000;

    static final double SALTO_MAX_M = 25000;

    static final float PRECISAO_MAX_M = 35.0f;

    static final double RUMO_ANCORA_MIN_M = 15.0;

    static final double FORA_DA_LINHA_M = 60.0;

    static final float VEL_NAVEGANDO_MIN_MS = 5.0f;

    static final double DIF_NAVEGANDO_MAX_GRAUS = 15.0;

    static final class VelVisivel {
        static final int MIN_KMH = 3;
        private boolean mostrando = false;
        private int acima = 0;

        /**
         * A speed is shown only after two consecutive readings at or above 3 km/h, and any lower
         * reading hides it and resets the count. For example, readings 5, 5 return 0, 5, and
         * readings 5, 2, 5 return 0, 0, 0.
         */
        int ler(int kmh) {
            if (kmh < MIN_KMH) {
                mostrando = false;
                acima = 0;
                return 0;
            }
            if (mostrando) return kmh;
            if (++acima < 2) return 0;
            mostrando = true;
            return kmh;
        }
    }

    static final class Fixo {
        long em;
        double lat;
        double lng;
        float rumo;
        boolean temRumo;
        float velMs;
        /**
         * A value of -1 means accuracy is unknown. gpsSemRota and rumoNavegando reject any
         * negative value.
         */
        float precisaoM = -1.0f;
    }

    static final class Resultado {
        double lat, lng, rumo;
        int vel, ateManobra, restanteM, restanteS;
    }

    static final class NaRota {
        double[] linha;
        int[] trafego;
        double andouM;
    }

    private Extrapolador() {}

    /**
     * A fix backs the car view without a route only in free driving with no active route, the fix
     * is under 3 s old, and accuracy is known and within 35 m.
     */
    static boolean gpsSemRota(boolean livre, boolean ativo, Fixo f, long agora) {
        return livre && !ativo
                && f != null && f.em > 0
                && (agora - f.em) < FIXO_SEM_ROTA_MS
                && f.precisaoM >= 0 && f.precisaoM <= PRECISAO_MAX_M;
    }

    static Resultado ajustar(
            double baseLat, double baseLng, double baseRumo,
            int vel, int ateManobra, int restanteM, int restanteS,
            long atualizadoEm, Fixo f, long agora) {
        // Returns null unless the app state is stale (older than 4 s, or never set) and the fix is
        // at most 5 s old.
        if (f == null) return null;
        if (!estadoVelho(atualizadoEm, agora)) return null;
        if (agora - f.em > FIXO_VELHO_MS || f.em <= 0) return null;
        double andou = distanciaM(baseLat, baseLng, f.lat, f.lng);
        // A jump of more than 25 km from the base position is rejected instead of applied.
        if (andou > SALTO_MAX_M) return null;
        Resultado r = new Resultado();
        r.lat = f.lat;
        r.lng = f.lng;
        // Uses the fix bearing only when one exists and speed is at least 1.5 m/s; otherwise the
        // base heading is kept.
        r.rumo = (f.temRumo && f.velMs >= 1.5f) ? f.rumo : baseRumo;
        r.vel = Math.round(f.velMs * 3.6f);
        int andouInt = (int) Math.round(andou);
        r.ateManobra = Math.max(0, ateManobra - andouInt);
        r.restanteM = Math.max(0, restanteM - andouInt);
        // Remaining time is scaled by the share of distance left. For example, restanteM 1000 with
        // 250 m moved leaves 750 m, and 120 s becomes 90 s. When restanteM is 0, the time is
        // passed through unchanged.
        r.restanteS = restanteM > 0
                ? Math.max(0, Math.round(restanteS * ((float) r.restanteM / restanteM)))
                : restanteS;
        return r;
    }

    static double[] naLinha(double[] linha, double lat, double lng) {
        if (linha == null || linha.length < 4) return null;
        // Converts degrees to local metres; a degree of longitude shrinks with the cosine of
        // latitude.
        double mX = 111320.0 * Math.cos(Math.toRadians(lat));
        double mY = 110574.0;
        double melhor = Double.MAX_VALUE;
        double melhorAndou = 0, melhorT = 0;
        int melhorSeg = 0;
        double andouAcum = 0;
        for (int i = 0; i + 3 < linha.length; i += 2) {
            double px = (linha[i + 1] - lng) * mX;
            double py = (linha[i] - lat) * mY;
            double vx = (linha[i + 3] - linha[i + 1]) * mX;
            double vy = (linha[i + 2] - linha[i]) * mY;
            double len2 = vx * vx + vy * vy;
            double len = Math.sqrt(len2);
            // t is the projection parameter clamped to the segment, from 0 at its start to 1 at
            // its end. A zero-length segment uses its start.
            double t = len2 > 0 ? Math.max(0, Math.min(1, -(px * vx + py * vy) / len2)) : 0;
            double ex = px + vx * t, ey = py + vy * t;
            double dist = Math.sqrt(ex * ex + ey * ey);
            // A segment replaces the current best only if it is more than 0.5 m closer, so near
            // ties keep the earlier segment.
            if (dist < melhor - 0.5) {
                melhor = dist;
                melhorAndou = andouAcum + t * len;
                melhorSeg = i / 2;
                melhorT = t;
            }
            andouAcum += len;
        }
        // The result holds the segment index, the distance along the line to the projected point,
        // the perpendicular distance, and t.
        return new double[]{melhorSeg, melhorAndou, melhor, melhorT};
    }

    static NaRota naRota(double[] linha, int[] trafego,
                         double aLat, double aLng, double baseLat, double baseLng) {
        double[] atual = naLinha(linha, baseLat, baseLng);
        double[] antes = naLinha(linha, aLat, aLng);
        if (atual == null || antes == null) return null;
        // The route is not trimmed when the current position is more than 60 m from the line.
        if (atual[2] > FORA_DA_LINHA_M) return null;
        NaRota r = new NaRota();
        // Progress along the line from the anchor position to the base position, floored at zero.
        r.andouM = Math.max(0.0, atual[1] - antes[1]);
        int seg = (int) atual[0];
        double t = atual[3];
        int nPontos = linha.length / 2;
        int resto = nPontos - (seg + 1);
        // The trimmed line starts at the projected point, followed by the vertices after the
        // segment. With 5 points and seg 1, resto is 3 and the line holds 8 doubles.
        r.linha = new double[2 + 2 * resto];
        r.linha[0] = linha[2 * seg] + t * (linha[2 * seg + 2] - linha[2 * seg]);
        r.linha[1] = linha[2 * seg + 1] + t * (linha[2 * seg + 3] - linha[2 * seg + 1]);
        System.arraycopy(linha, 2 * (seg + 1), r.linha, 2, 2 * resto);
        // Per-point traffic is trimmed the same way only when it has exactly one entry per point;
        // otherwise it is passed through unchanged.
        if (trafego != null && trafego.length == nPontos) {
            r.trafego = new int[resto + 1];
            r.trafego[0] = trafego[seg];
            System.arraycopy(trafego, seg + 1, r.trafego, 1, resto);
        } else {
            r.trafego = trafego;
        }
        return r;
    }

    static double rumoPorAncora(double lat, double lng, double aLat, double aLng, float precisaoM) {
        // The radius is at least 15 m, or 1.5 times the accuracy; for example, accuracy 20 m gives
        // 30 m. A point inside that radius yields NaN because it is too close to give a heading.
        double raio = Math.max(RUMO_ANCORA_MIN_M, (precisaoM > 0 ? precisaoM : 0) * 1.5);
        if (distanciaM(lat, lng, aLat, aLng) <= raio) return Double.NaN;
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(aLat);
        double dl = Math.toRadians(aLng - lng);
        double y = Math.sin(dl) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
        // Initial great-circle bearing from the position toward the anchor, normalised to the
        // range [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    static double rumoNavegando(double rota, Fixo f, long agora) {
        if (f == null || !f.temRumo || f.em <= 0 || (agora - f.em) >= FIXO_SEM_ROTA_MS) return Double.NaN;
        if (f.precisaoM < 0 || f.precisaoM > PRECISAO_MAX_M) return Double.NaN;
        if (f.velMs < VEL_NAVEGANDO_MIN_MS) return Double.NaN;
        // Smallest angle between the two headings. For example, route 350 and fix 10 give (340 +
        // 540) % 360 - 180 = -20, so the difference is 20.
        double dif = Math.abs(((rota - f.rumo + 540.0) % 360.0) - 180.0);
        // The GPS bearing is returned only when it differs from the route by more than 15°. A NaN
        // difference also gives NaN.
        if (!(dif > DIF_NAVEGANDO_MAX_GRAUS)) return Double.NaN;
        return f.rumo;
    }

    static double distanciaM(double aLat, double aLng, double bLat, double bLng) {
        double la1 = Math.toRadians(aLat), la2 = Math.toRadians(bLat);
        double dLat = la2 - la1;
        double dLng = Math.toRadians(bLng - aLng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static boolean estadoVelho(long jsEm, long agora) {
        return jsEm <= 0 || (agora - jsEm) > ESTADO_PARADO_MS;
    }
}
