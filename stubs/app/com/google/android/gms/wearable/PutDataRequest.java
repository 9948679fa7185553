/* Stand-in da Wearable API: o pedido que o DataClient guarda. */
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final String caminho;
    final DataMap dados;
    boolean urgente;

    PutDataRequest(String caminho, DataMap dados) { this.caminho = caminho; this.dados = dados; }

    public PutDataRequest setUrgent() { urgente = true; return this; }
}
