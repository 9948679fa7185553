/*
 * Time rules for deciding when app-sent navigation is stale (over 12 s) and when the car should
 * use its own GPS because the app has been silent over 4 s and no navigation is marked active. A
 * timestamp of zero or less always counts as stale.
 */
package br.com.garvavo.beerota.carro;

final class EstadoVelho {

    static final long VELHO_MS = 12000;

    static final long APP_QUIETO_MS = 4000;

    private EstadoVelho() {}

    static boolean navegacaoVelha(boolean ativo, long atualizadoEm, long agora) {
        return ativo && (atualizadoEm <= 0 || agora - atualizadoEm > VELHO_MS);
    }

    static boolean usarGpsSemApp(long agora, long ultimoJsEm, boolean ativoMarcado) {
        return !ativoMarcado
                && (ultimoJsEm <= 0 || agora - ultimoJsEm > APP_QUIETO_MS);
    }
}
