/*
 * Checks what the bridge forwards to a connected watch through Wearable's conectar and mensagens
 * helpers. The first update discovers node relogio-1. A later update is sent, but one within 900
 * ms of it is dropped. The navigation message uses short keys, ending the route sends a message on
 * its own path, and the account is published as a data item.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.garvavo.beerota.Ponte;

import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelogioTest {

    /**
     * Disconnects the node after the test so it does not stay connected for later tests.
     */
    @After
    public void soltar() { Wearable.desconectar("relogio-1"); }

    @Test
    public void comRelogioLigadoOsQuadrosChegamComIntervaloEOFimTambem() throws Exception {
        Wearable.conectar("relogio-1");
        Ponte p = Ponte.abrir();
        JSONObject quadro = new JSONObject().put("ativo", true).put("ateManobra", 180)
            .put("tipo", "turn").put("mod", "right").put("rua", "Av. Paulista").put("vel", 42)
            .put("limite", 50).put("restanteM", 2300);
        p.chamar("BeeRotaCarro", "atualizar", quadro);   // descobre o relógio
        p.idle();
        // Waits a full second so the next update falls outside the interval after the discovery
        // call.
        Thread.sleep(1000);
        p.chamar("BeeRotaCarro", "atualizar", quadro);   // vai
        // put changes the same JSONObject. It is sent within 900 ms of the previous update and
        // dropped, so the one message still carries speed 42.
        p.chamar("BeeRotaCarro", "atualizar", quadro.put("vel", 60));   // antes de 900 ms: cai
        List<Wearable.Mensagem> m = Wearable.mensagens("relogio-1");
        assertEquals(1, m.size());
        assertEquals(RelogioPonte.CAMINHO_NAV, m.get(0).caminho);
        JSONObject r = new JSONObject(new String(m.get(0).dados, StandardCharsets.UTF_8));
        // The keys map as follows: ateManobra to m, mod to d, vel to v, and restanteM to rest.
        assertEquals(180, r.getInt("m"));
        assertEquals("right", r.getString("d"));
        assertEquals("Av. Paulista", r.getString("rua"));
        assertEquals(42, r.getInt("v"));
        assertEquals(2300, r.getInt("rest"));

        p.chamar("BeeRotaCarro", "encerrar", null);
        m = Wearable.mensagens("relogio-1");
        assertEquals(RelogioPonte.CAMINHO_FIM, m.get(m.size() - 1).caminho);

        p.chamar("BeeRotaCarro", "widget", new JSONObject().put("token", "tok-ana").put("api", "https://127.0.0.1:1"));
        // The account JSON is stored under CAMINHO_CONTA, and the check only requires it to
        // contain the token.
        assertTrue(Wearable.item(RelogioPonte.CAMINHO_CONTA).getString("json").contains("tok-ana"));
    }
}
