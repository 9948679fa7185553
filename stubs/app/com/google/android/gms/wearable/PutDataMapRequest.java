/* Stand-in da Wearable API: monta o item de dados de um caminho. */
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String caminho;
    private final DataMap dados = new DataMap();

    private PutDataMapRequest(String caminho) { this.caminho = caminho; }

    public static PutDataMapRequest create(String caminho) { return new PutDataMapRequest(caminho); }

    public DataMap getDataMap() { return dados; }

    public PutDataRequest asPutDataRequest() { return new PutDataRequest(caminho, dados); }
}
