/*
 * Counts consecutive frame failures and flips between GPU and CPU rendering after 8 in a row, with
 * deuCerto clearing the count. A new surface always restarts on CPU. From the third straight
 * failure, proximoPasso stretches the wait to at least one second.
 */
package br.com.garvavo.beerota.carro;

final class TravaDoQuadro {

    static final int FALHAS_PARA_TROCAR = 8;

    static final long ESPERA_FALHANDO_MS = 1000;

    private boolean gpu;
    private int falhasSeguidas;
    private int trocas;

    boolean usarGpu() { return gpu; }

    void deuCerto() { falhasSeguidas = 0; }

    void superficieNova() {
        gpu = false;
        falhasSeguidas = 0;
    }

    boolean falhou() {
        if (++falhasSeguidas < FALHAS_PARA_TROCAR) return false;
        gpu = !gpu;
        falhasSeguidas = 0;
        trocas++;
        return true;
    }

    long proximoPasso(long passoBase) {
        return falhasSeguidas >= 3 ? Math.max(passoBase, ESPERA_FALHANDO_MS) : passoBase;
    }

    int trocas() { return trocas; }

    String modo() { return gpu ? "gpu" : "cpu"; }
}
