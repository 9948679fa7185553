/*
 * Exercises the BeeRotaTripper bridge against a PodFalso. The test pairs by PIN, feeds navigation
 * state through BeeRotaCarro and compares the frames the pod received with ones built by
 * PodProtocolo. The main test is one ordered scenario: wrong then right PIN, compass, a route
 * maneuver, manual and automatic modes, disconnect, reconnect without PIN, and forget. Phases are
 * read both by polling PodBluetooth and from the replies gathered on the estado listener. The last
 * test checks PodProtocolo framing, CRC and number formats and SetaPod's choice of frame directly.
 */
package br.com.garvavo.beerota.tripper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.stubs.PodFalso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripperTest {
    /**
     * Shared with ChaveiroTest, which grants the same two runtime permissions.
     */
    public static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Collects the fase of every reply received so far on a listener, in arrival order; a reply
     * without data.fase makes getJSONObject or getString throw.
     */
    static List<String> fases(Ponte p, String ouvinte) throws Exception {
        List<String> r = new ArrayList<>();
        for (JSONObject o : p.respostas(ouvinte)) r.add(o.getJSONObject("data").getString("fase"));
        return r;
    }

    @Test
    public void podNovoPedePinPareiaEMostraARota() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH);
        Ponte p = Ponte.abrir();
        // 1234 is the PIN accepted below, and the last two arguments match the version 1.5 read
        // from estado.
        PodFalso pod = new PodFalso(app, "11:22:33:44:55:66", "1234", 1, 5);
        // The listener is opened before ligar, so its history holds every phase from the first
        // connection on.
        String estado = p.ouvir("BeeRotaTripper", "estado");
        PodBluetooth b = PodBluetooth.de(app);

        p.chamar("BeeRotaTripper", "ligar", null);
        p.esperar("pedir o PIN", () -> "pede_pin".equals(b.fase()));
        // The pod's second frame must be the show-PIN command.
        assertArrayEquals(PodProtocolo.mostrarPin(), pod.quadros().get(1));
        p.chamar("BeeRotaTripper", "enviarPin", new JSONObject().put("pin", "9999"));
        // This pin_recusado phase stays in the listener history and is checked again after the
        // reconnect.
        p.esperar("recusar o PIN", () -> "pin_recusado".equals(b.fase()));
        p.chamar("BeeRotaTripper", "enviarPin", new JSONObject().put("pin", "1234"));
        p.esperar("ligar", () -> "ligado".equals(b.fase()));
        JSONObject e = p.chamar("BeeRotaTripper", "estado", null).getJSONObject("data");
        assertEquals("1.5", e.getString("versao"));
        assertTrue(e.getBoolean("guardado"));

        // Sem rota, andando para o leste: a bússola; sem a bússola nas opções, outra tela.
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", false).put("livre", true)
            .put("rumo", 90).put("lat", -23.55).put("lng", -46.63));
        // rumo 90 with livre true and no active route makes the newest frame the compass pointing
        // 90.
        p.esperar("a bússola", () -> java.util.Arrays.equals(PodProtocolo.bussola(90),
            pod.quadros().get(pod.quadros().size() - 1)));
        p.chamar("BeeRotaTripper", "opcoes", new JSONObject().put("bussola", false));
        // Turning the compass off in opcoes must replace the newest frame with something else; it
        // is turned back on before the route.
        p.esperar("sem bússola", () -> !java.util.Arrays.equals(PodProtocolo.bussola(90),
            pod.quadros().get(pod.quadros().size() - 1)));
        p.chamar("BeeRotaTripper", "opcoes", new JSONObject().put("bussola", true));

        // Uma rota do app: vire à direita em 250 m.
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", true).put("tipo", "turn")
            .put("mod", "right").put("ateManobra", 250).put("restanteM", 3000).put("restanteS", 400));
        int icone = PodProtocolo.icone(PodProtocolo.manobraGoogle("turn", "right"), 0);
        p.esperar("o quadro da manobra", () -> {
            List<byte[]> q = pod.quadros();
            byte[] u = q.get(q.size() - 1);
            // Bytes 3 to 5 follow PodProtocolo.distancia's layout of high byte, low byte and unit,
            // so 250 m is 0, 250, 1, just as 999 gives 0x03, 0xE7, 1 in protocoloDoPodESeta.
            return u[0] == 0x10 && (u[2] & 0xff) == icone && u[3] == 0 && (u[4] & 0xff) == 250 && u[5] == 1;
        });

        p.chamar("BeeRotaTripper", "manual", new JSONObject().put("dados", new JSONArray().put(0x40).put(0x05)));
        // After manual with bytes 0x40 and 0x05, the newest frame must equal
        // PodProtocolo.chamada().
        p.esperar("o quadro manual", () -> java.util.Arrays.equals(PodProtocolo.chamada(),
            pod.quadros().get(pod.quadros().size() - 1)));
        // An empty dados array is answered with the error "dados inválidos".
        assertEquals("dados inválidos", p.chamar("BeeRotaTripper", "manual",
            new JSONObject().put("dados", new JSONArray())).getJSONObject("error").getString("message"));
        p.chamar("BeeRotaTripper", "automatico", null);

        p.chamar("BeeRotaTripper", "desligar", null);
        p.esperar("desligar", () -> "desligado".equals(b.fase()));
        // Disconnecting ends with the parar frame as the last one the pod got.
        assertArrayEquals(PodProtocolo.parar(), pod.quadros().get(pod.quadros().size() - 1));

        // O mesmo pod, já conhecido: liga sem PIN.
        int antes = fases(p, estado).size();
        p.chamar("BeeRotaTripper", "ligar", null);
        p.esperar("religar", () -> "ligado".equals(b.fase()));
        // Only phases after antes are checked, so the pede_pin from the first pairing does not
        // count against the reconnect.
        assertFalse(fases(p, estado).subList(antes, fases(p, estado).size()).contains("pede_pin"));
        assertTrue(fases(p, estado).contains("pin_recusado"));

        p.chamar("BeeRotaTripper", "esquecer", null);
        p.esperar("esquecer", () -> !b.temPodGuardado());
    }

    @Test
    public void semPermissaoDeBluetoothRecusa() throws Exception {
        Ponte p = Ponte.abrir();
        String id = p.mandar("BeeRotaTripper", "ligar", null);
        p.negarPermissoes();
        JSONObject r = p.resposta(id, 5000);
        // This bridge answers with a sentence, where ChaveiroTest gets the code sem_permissao.
        assertEquals("Sem permissão de Bluetooth", r.getJSONObject("error").getString("message"));
    }

    @Test
    public void protocoloDoPodESeta() {
        byte[] q = PodProtocolo.quadro(0x50, 13, 5, 0);
        // The frame is 20 bytes, and bytes 18 and 19 hold the CRC of the first 18, high byte
        // first.
        assertEquals(20, q.length);
        assertEquals(PodProtocolo.crc16(q, 18), ((q[18] & 0xff) << 8) | (q[19] & 0xff));
        // The nine-digit check string pins down which CRC-16 variant crc16 computes.
        assertEquals(0x29B1, PodProtocolo.crc16("123456789".getBytes(), 9));
        assertTrue(PodProtocolo.ler(q).crcCerto);
        q[3] ^= 1;
        // Flipping one bit of byte 3 is enough for ler to report a bad CRC.
        assertFalse(PodProtocolo.ler(q).crcCerto);
        assertArrayEquals(new int[] {0x03, 0xE7, 1}, PodProtocolo.distancia(999));
        // 1250 gives 0x000D with unit 2 instead of unit 1.
        assertArrayEquals(new int[] {0x00, 0x0D, 2}, PodProtocolo.distancia(1250));
        assertArrayEquals(new int[] {12, 2}, PodProtocolo.relogio(12, true));
        // 0 comes out as 12 with flag 1, while 12 comes out as 12 with flag 2.
        assertArrayEquals(new int[] {12, 1}, PodProtocolo.relogio(0, true));
        try {
            // A two-digit PIN must throw IllegalArgumentException; reaching the next line fails
            // the test.
            PodProtocolo.pin("12");
            throw new AssertionError("PIN curto passou");
        } catch (IllegalArgumentException esperado) {}
        PodProtocolo.Resposta v = PodProtocolo.ler(PodProtocolo.quadro(0x03, 0x12, 0x07));
        // Byte 0x12 reads back as 12, not 18, so the major version is taken as hex digits.
        assertEquals(12, v.versaoMaior);
        assertEquals(7, v.versaoMenor);

        SetaPod s = new SetaPod();
        SetaPod.Entrada parado = new SetaPod.Entrada();
        // An empty Entrada still yields a frame of type 0x10, the same type as the route maneuver
        // frame.
        assertEquals(0x10, s.proximo(parado, 0, java.util.TimeZone.getDefault())[0]);
        SetaPod.Entrada livre = new SetaPod.Entrada();
        livre.livre = true; livre.rumo = 90;
        assertArrayEquals(PodProtocolo.bussola(90), s.proximo(livre, 0, java.util.TimeZone.getDefault()));
        assertEquals("livre", s.ultimoModo);
        s.chamadas = true; s.tocando = true;
        // With chamadas on and tocando set, the call frame wins over the compass even in livre
        // mode.
        assertArrayEquals(PodProtocolo.chamada(), s.proximo(livre, 0, java.util.TimeZone.getDefault()));
        // A turn of 10 gets no icon (-1), while 90 and -90 map to icone(7, 0) and icone(6, 0).
        assertEquals(-1, SetaPod.iconeDaRua(10));
        assertEquals(PodProtocolo.icone(7, 0), SetaPod.iconeDaRua(90));
        assertEquals(PodProtocolo.icone(6, 0), SetaPod.iconeDaRua(-90));
    }
}
