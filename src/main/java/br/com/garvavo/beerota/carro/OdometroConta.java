package br.com.garvavo.beerota.carro;

/**
 * A conta do odômetro, separada do GPS para ser provada sem Android.
 *
 * <p>Cada leitura traz ESPAÇO (lat/lng) e TEMPO (ms). A velocidade entre leituras é limitada,
 * para o ruído do GPS não somar distância. Uma leitura isolada impossível não mata a contagem:
 * a próxima plausível a partir dela vira a nova ÂNCORA. A precisão ruim é ignorada (e NÃO vira
 * âncora, para o KM não nascer do erro).</p>
 */
public final class OdometroConta {

    /** Passo menor que isto não atualiza a âncora (jitter de GPS parado faz ziguezague). */
    public static final double PASSO_MIN_M = 15;
    /** Precisão pior que isto desqualifica a leitura (não atualiza âncora/soma). */
    public static final double PRECISAO_MAX_M = 30;
    /** Velocidade acima disso entre duas leituras = ruído, não o carro (200 km/h). */
    public static final double VEL_MAX_MS = 55.55555555555556;
    /** Acima dessa distância entre duas leituras, EXIGIMOS um intervalo mínimo. */
    public static final double SALTO_M = 1000;
    /** Intervalo mínimo, em segundos, para um salto maior que {@link #SALTO_M}. */
    public static final double SALTO_S = 10;

    public final double inicioMs;
    private Ponto ancora;
    /** Um ponto implausível aguardando o seguinte; não soma KM. */
    private Ponto rejeitado;
    private double metros = 0;
    private double ultimoMs = 0;
    private int leituras = 0;

    private static final class Ponto {
        final double lat, lng, tMs;
        Ponto(double la, double ln, double t) { lat = la; lng = ln; tMs = t; }
    }

    public OdometroConta(double inicioMs) {
        this.inicioMs = inicioMs;
    }

    /** Distância em metros entre duas coordenadas (haversine). */
    public static double metrosEntre(double laA, double lnA, double laB, double lnB) {
        final double R = 6_371_000.0;
        double dLat = (laB - laA) * (Math.PI / 180);
        double dLng = (lnB - lnA) * (Math.PI / 180);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(laA * (Math.PI / 180)) * Math.cos(laB * (Math.PI / 180))
            * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // R is the mean Earth radius in metres. The result is the great-circle distance.
        return 2 * R * Math.asin(Math.sqrt(h));
    }

    private static boolean plausivel(Ponto a, Ponto b) {
        double dtS = (b.tMs - a.tMs) / 1000.0;
        // Also catches NaN. Equal or backwards timestamps are never plausible.
        if (!(dtS > 0)) return false;
        double dm = metrosEntre(a.lat, a.lng, b.lat, b.lng);
        // Um salto grande em pouco tempo é falso; fora isso, vale o limite de velocidade.
        if (dm > SALTO_M && dtS < SALTO_S) return false;
        // For example, 300 m in 10 s is 30 m/s and is accepted, while 700 m in 10 s is 70 m/s and
        // is rejected.
        return (dm / dtS) <= VEL_MAX_MS;
    }

    /**
     * Alimenta com uma leitura (coordenadas, precisão em metros, tempo em ms). Devolve se ela
     * somou distância.
     */
    public synchronized boolean ler(double lat, double lng, double precisao, double tMs) {
        // Rejects negative accuracy, including the -1 for "no accuracy", as well as NaN and
        // anything worse than 30 m.
        if (!(precisao >= 0) || precisao > PRECISAO_MAX_M) return false;
        if (Double.isNaN(lat) || Double.isInfinite(lat)
            || Double.isNaN(lng) || Double.isInfinite(lng)) return false;
        // Readings older than the start of the count are dropped.
        if (tMs < inicioMs) return false;
        Ponto novo = new Ponto(lat, lng, tMs);
        if (ancora == null) {
            ancora = novo;
            return false; // 1ª âncora: distância a partir daqui, sem trecho implícito
        }
        // Example: anchor A, then B is implausible from A, so B is held as rejected. If C is
        // plausible from B, C becomes the anchor with no distance added. Otherwise C replaces B as
        // the held point.
        if (!plausivel(ancora, novo)) {
            // Se a leitura é plausível a partir do último ponto rejeitado, o salto era real:
            // ela vira a nova âncora, sem somar distância.
            if (rejeitado != null && plausivel(rejeitado, novo)) {
                ancora = novo;
                rejeitado = null;
            } else {
                rejeitado = novo;
            }
            return false;
        }
        // Any reading plausible from the anchor discards the held point.
        rejeitado = null;
        double passo = metrosEntre(ancora.lat, ancora.lng, lat, lng);
        // The threshold is the larger of 15 m and the accuracy. With an accuracy of 25 m, a step
        // needs at least 25 m. The anchor stays put, so small drifts build up against it until
        // they pass the threshold.
        if (passo < Math.max(PASSO_MIN_M, precisao)) return false;
        metros += passo;
        ancora = novo;
        ultimoMs = tMs;
        leituras++;
        return true;
    }

    /** Total acumulado em km até agora. */
    public synchronized double km() { return metros / 1000.0; }

    /** Segundos entre o início da conta e a última leitura que somou distância. */
    public synchronized long segundos() {
        // For example, ultimoMs − inicioMs = 90400 ms rounds to 90 s.
        return ultimoMs > 0 ? Math.round((ultimoMs - inicioMs) / 1000.0) : 0;
    }

    /** Tempo (ms epoch) da última âncora que somou distância; 0 antes do 1º trecho. */
    public synchronized double ultimoMs() { return ultimoMs; }

    /** Quantas leituras somaram distância. */
    public synchronized int leituras() { return leituras; }
}
