/*
 * Decides whether the map stays free after the user moves it: for 30 s when speed is under 5 km/h
 * and for 20 s otherwise. A move time of zero or less means the map is not free.
 */
package br.com.garvavo.beerota.carro;

final class MapaSolto {

    static final long ANDANDO_MS = 20_000;

    static final long PARADO_MS = 30_000;

    private MapaSolto() {}

    static boolean solto(long ultimoMovEm, long agora, int kmh) {
        return ultimoMovEm > 0 && (agora - ultimoMovEm) < esperaMs(kmh);
    }

    static long esperaMs(int kmh) {
        return kmh < 5 ? PARADO_MS : ANDANDO_MS;
    }
}
