/*
 * Rules for the quota of three free navigations. doIniciar checks the server's error code for a
 * used-up quota before it checks 401, and any other failure counts as no network. usosConhecidos
 * takes the larger of the app and server counts, clamped to 0 through 3. deveContar counts a trip
 * for non-subscribers once it reaches 300 m or 90 s.
 */
package br.com.garvavo.beerota.carro;

final class GratisNoCarro {

    static final int TOTAL = 3;
    static final long MIN_MS = 90_000;
    static final double MIN_METROS = 300;

    static final String TEXTO_ACABOU = "Suas 3 navegações grátis acabaram.\nContinue com o plano Pro.";

    static final String FALA_ACABOU = "Suas três navegações grátis acabaram. Continue com o plano Pro.";

    enum Resposta { NAVEGA, ACABOU, SEM_LOGIN, SEM_REDE }

    private GratisNoCarro() {}

    static Resposta doIniciar(int codigo, String erroServidor) {
        if (codigo == 200) return Resposta.NAVEGA;
        if ("beerota_nav_gratis_acabou".equals(erroServidor)) return Resposta.ACABOU;
        if (codigo == 401) return Resposta.SEM_LOGIN;
        return Resposta.SEM_REDE;
    }

    static int usosConhecidos(int doApp, int doServidor) {
        return Math.max(0, Math.min(TOTAL, Math.max(doApp, doServidor)));
    }

    static boolean deveContar(boolean assinante, boolean jaAcabou, double metros, long tempoMs) {
        if (assinante || jaAcabou) return false;
        return metros >= MIN_METROS || tempoMs >= MIN_MS;
    }

    static boolean podeSemRede(boolean assinante, int usos) {
        return assinante || usos < TOTAL;
    }
}
