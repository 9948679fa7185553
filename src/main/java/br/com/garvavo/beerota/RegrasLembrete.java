/*
 * Pure reminder rules: a waiting window after a timestamp, a silent hour range and a daily send
 * limit.
 */
package br.com.garvavo.beerota;

public final class RegrasLembrete {
    private RegrasLembrete() {}

    public static boolean emEspera(long agora, long proximo, long horas) {
        return proximo > 0 && agora - proximo < horas * 3_600_000L;
    }

    public static boolean emSilencio(int hora, int inicio, int fim) {
        if (inicio == fim) return false;
        // The range wraps past midnight: inicio 22 and fim 6 silence hours 22 to 23 and 0 to 5,
        // while equal ends never silence.
        if (inicio > fim) return hora >= inicio || hora < fim;
        return hora >= inicio && hora < fim;
    }

    public static boolean limiteDoDiaAtingido(int enviados, int limite) {
        return limite > 0 && enviados >= limite;
    }
}
