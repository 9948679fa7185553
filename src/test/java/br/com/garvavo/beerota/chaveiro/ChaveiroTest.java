/*
 * Drives the BeeRotaChaveiro bridge end to end under Robolectric. Calls go out through Ponte and
 * their replies are awaited by id. Meanwhile ChaveiroBluetooth's phase and stored flag are polled,
 * and a ChaveiroFalso records what reaches it. The first test is one ordered life cycle, and each
 * step relies on the state the previous one left: send before connecting, connect by short id,
 * read state, send an accepted and a refused packet, read info, then forget. The other tests cover
 * the refused-permission path and the pure helpers contagem and motivo.
 */
package br.com.garvavo.beerota.chaveiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.stubs.ChaveiroFalso;
import br.com.garvavo.beerota.tripper.TripperTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChaveiroTest {

    /** Manda a chamada e deixa o relógio do aparelho andar até a resposta chegar. */
    static JSONObject chamar(Ponte p, String metodo, JSONObject opcoes) throws Exception {
        // Only the first reply for this id is returned; any later reply to the same id is ignored.
        String id = p.mandar("BeeRotaChaveiro", metodo, opcoes);
        p.esperar("a resposta de " + metodo, () -> !p.respostas(id).isEmpty());
        return p.respostas(id).get(0);
    }

    /**
     * Each int is cast to a byte, so values above 127 wrap (0xFF becomes -1). NO_WRAP keeps the
     * Base64 on one line with no trailing newline, so pacote(1, 0) gives "AQA=".
     */
    static JSONObject pacote(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new JSONObject().put("pacote", Base64.encodeToString(b, Base64.NO_WRAP));
    }

    @Test
    public void achaLigaEnviaPacotesELeOInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the bridge opens; semPermissaoDeBluetoothRecusa
        // leaves them ungranted instead.
        shadowOf(app).grantPermissions(TripperTest.BLUETOOTH);
        Ponte p = Ponte.abrir();
        // With no ligar yet, enviar answers with the error code nao_ligado.
        assertEquals("nao_ligado", chamar(p, "enviar", pacote(1, 0)).getJSONObject("error").getString("message"));

        ChaveiroFalso fob = new ChaveiroFalso(app, "AA:BB:CC:DD:1E:2F", "1.4");
        // The id 1E2F is the last two octets of the fob's address, and the name checked below is
        // beeRota- followed by it.
        chamar(p, "ligar", new JSONObject().put("id", "1E2F"));
        ChaveiroBluetooth c = ChaveiroBluetooth.de(app);
        // The phase is polled on its own, apart from ligar's reply, until it reads ligado.
        p.esperar("ligar", () -> "ligado".equals(c.fase()));
        JSONObject e = chamar(p, "estado", null).getJSONObject("data");
        assertEquals("beeRota-1E2F", e.getString("nome"));
        assertTrue(e.getBoolean("guardado"));

        // Um pacote que o chaveiro aceita e um que ele recusa.
        assertEquals(1, chamar(p, "enviar", pacote(0x02, 3, 10, 20, 30)).getJSONObject("data").getInt("resultado"));
        // The put adds a canal field next to the packet. The fob logs each packet as
        // channel:length, so 5 bytes on the default channel give estado:5 and 3 bytes on nav give
        // nav:3.
        assertEquals(0, chamar(p, "enviar", pacote(0x02, 9, 10).put("canal", "nav")).getJSONObject("data").getInt("resultado"));
        assertEquals(Arrays.asList("estado:5", "nav:3"), fob.recebidos);
        assertEquals("chaveiro 1.4 aceitos=1 recusados=1",
            chamar(p, "info", null).getJSONObject("data").getString("texto"));
        // An empty pacote string is rejected as pacote_invalido.
        assertEquals("pacote_invalido", chamar(p, "enviar", new JSONObject().put("pacote", ""))
            .getJSONObject("error").getString("message"));

        chamar(p, "esquecer", null);
        p.esperar("esquecer", () -> !c.temGuardado());
        // After esquecer the phase is back to desligado, so info fails the same way enviar did
        // before ligar.
        assertEquals("desligado", c.fase());
        assertEquals("nao_ligado", chamar(p, "info", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void semPermissaoDeBluetoothRecusa() throws Exception {
        Ponte p = Ponte.abrir();
        String id = p.mandar("BeeRotaChaveiro", "ligar", null);
        // Permissions are refused only after the call was sent, so the error reply is awaited by
        // id.
        p.negarPermissoes();
        assertEquals("sem_permissao", p.resposta(id, 5000).getJSONObject("error").getString("message"));
        // detalhe carries the same code that the reply's error message gave.
        p.esperar("a fase de erro", () -> "sem_permissao".equals(ChaveiroBluetooth.de(p.activity).detalhe()));
    }

    @Test
    public void contagemDoInfo() {
        // contagem adds the two counts, 3 + 4 = 7. It gives -1 when either count is absent or not
        // a number, or when the text is null.
        assertEquals(7, ChaveiroBluetooth.contagem("chaveiro 1.4 aceitos=3 recusados=4"));
        assertEquals(-1, ChaveiroBluetooth.contagem("aceitos=3"));
        assertEquals(-1, ChaveiroBluetooth.contagem("aceitos=x recusados=1"));
        assertEquals(-1, ChaveiroBluetooth.contagem(null));
        assertFalse(ChaveiroBluetooth.motivo(133).isEmpty());
    }
}
