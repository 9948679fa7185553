/*
 * Stand-in da Wearable API do Google Play services (o AAR não é servido aqui): um relógio em
 * memória. Guarda os nós ligados, as mensagens que cada nó recebeu e os itens de dados postos;
 * sem relógio ligado não há nós. conectar/desconectar fazem o papel de parear um relógio.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wearable {
    /** Uma mensagem que um relógio recebeu. */
    public static final class Mensagem {
        public final String caminho;
        public final byte[] dados;

        Mensagem(String caminho, byte[] dados) { this.caminho = caminho; this.dados = dados; }
    }

    private static final Map<String, List<Mensagem>> nos = new LinkedHashMap<>();
    private static final Map<String, DataMap> itens = new LinkedHashMap<>();

    private Wearable() {}

    public static synchronized void conectar(String id) { nos.putIfAbsent(id, new ArrayList<>()); }

    public static synchronized void desconectar(String id) { nos.remove(id); }

    public static synchronized List<Mensagem> mensagens(String id) {
        List<Mensagem> m = nos.get(id);
        return m == null ? Collections.emptyList() : new ArrayList<>(m);
    }

    public static synchronized DataMap item(String caminho) { return itens.get(caminho); }

    public static DataClient getDataClient(Context c) { return new DataClient(); }

    public static MessageClient getMessageClient(Context c) { return new MessageClient(); }

    public static NodeClient getNodeClient(Context c) { return new NodeClient(); }

    public static final class DataClient {
        public Task<PutDataRequest> putDataItem(PutDataRequest pedido) {
            synchronized (Wearable.class) { itens.put(pedido.caminho, pedido.dados); }
            return Tasks.forResult(pedido);
        }
    }

    public static final class MessageClient {
        public Task<Integer> sendMessage(String no, String caminho, byte[] dados) {
            synchronized (Wearable.class) {
                List<Mensagem> m = nos.get(no);
                if (m == null) return Tasks.forException(new IllegalStateException("relógio desligado: " + no));
                m.add(new Mensagem(caminho, dados));
                return Tasks.forResult(m.size());
            }
        }
    }

    public static final class NodeClient {
        public Task<List<Node>> getConnectedNodes() {
            List<Node> lista = new ArrayList<>();
            synchronized (Wearable.class) { for (String id : nos.keySet()) lista.add(() -> id); }
            return Tasks.forResult(lista);
        }
    }
}
