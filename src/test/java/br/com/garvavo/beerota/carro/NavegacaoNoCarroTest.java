/*
 * Drives a full navigation session on the car screen. The bridge receives an account whose API is
 * the local server plus one saved destination, the car screen opens, and text-to-speech is
 * reported as initialised in pt-BR. gps advances the main looper 1.1 s and then injects a
 * simulated fix through the shadow LocationManager. esperar polls a condition for up to 15 s while
 * idling the car side, and on timeout fails with the car diagnostics. The tests cover arrival with
 * spoken prompts, the free-trip limit, off-route rerouting (including a reroute that completes
 * after exit), and storing account data sent by the app.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import androidx.car.app.navigation.model.NavigationTemplate;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NavegacaoNoCarroTest {
    // Da Praça da Sé ao Mirante, 1,2 km ao norte.
    static final double LAT0 = -23.5505, LNG0 = -46.6333, LAT1 = -23.5397;

    private ServidorBeeRota servidor;
    private Ponte p;
    private Carro c;
    private Application app;

    @Before
    public void abrir() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before the car screen opens, so fixes from the
        // shadow LocationManager can be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServidorBeeRota.confiar();
        servidor = new ServidorBeeRota(0);
        p = Ponte.abrir();
        // The API base points at the local server, so route and free-trip requests go there.
        p.chamar("BeeRotaCarro", "widget", new JSONObject().put("token", "tok-ana")
            .put("api", servidor.base()).put("chave", "brapp_teste"));
        // Mirante sits LAT1−LAT0 = 0.0108° north of the start at the same longitude, about 1200 m.
        p.chamar("BeeRotaCarro", "destinos", new JSONObject().put("itens", new JSONArray()
            .put(new JSONObject().put("tipo", "salva").put("nome", "Mirante").put("lat", LAT1).put("lng", LNG0))));
        c = Carro.abrir();
        // O motor de voz do Android avisa que subiu, com o português do Brasil.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        // Fires the captured init listener with SUCCESS; until this runs, the voice reports itself
        // not ready.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    TextToSpeech tts() throws Exception {
        // Calls estado() on the voice before reading its private field tts by reflection; both
        // calls go through VozNavegacao.de(app).
        VozNavegacao.de(app).estado();
        java.lang.reflect.Field f = VozNavegacao.class.getDeclaredField("tts");
        f.setAccessible(true);
        return (TextToSpeech) f.get(VozNavegacao.de(app));
    }

    @After
    public void fechar() {
        // Ends any active navigation before closing the car screen and the server.
        CarroEstado.pedirSair();
        c.fechar();
        servidor.close();
    }

    /** Uma posição do GPS, a metros ao norte (e a leste) da partida. */
    void gps(double norteM, double lesteM) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Converts metres to degrees at 111 195 m per degree of latitude. Longitude is scaled by
        // cos(LAT0), about 0.917, so 200 m east is about 0.00196°.
        l.setLatitude(LAT0 + norteM / 111_195.0);
        l.setLongitude(LNG0 + lesteM / (111_195.0 * Math.cos(Math.toRadians(LAT0))));
        l.setAccuracy(5);
        l.setSpeed(12);
        l.setBearing(0);
        // O GPS entrega uma posição por segundo.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // The fix times are stamped after the looper advances, so they follow the moved clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Runs pending car-side work so the fix has been handled before gps returns.
        Carro.idle();
    }

    static void esperar(String oQue, BooleanSupplier ok) throws Exception {
        long fim = System.nanoTime() + 15_000_000_000L;
        while (!ok.getAsBoolean()) {
            // On timeout, the failure message includes the car diagnostics lines so the state is
            // visible.
            if (System.nanoTime() > fim) throw new AssertionError("não aconteceu: " + oQue + "\n" + CarroDiag.linhas());
            Carro.idle();
            Thread.sleep(20);
        }
    }

    /** O que a voz do carro falou, em ordem. */
    List<String> falas() throws Exception {
        return shadowOf(tts()).getSpokenTextList();
    }

    void escolherNoCarro() {
        // Opens Destinos from the action strip, then taps the Mirante row in the template that
        // follows.
        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Destinos"));
        Carro.tocar(Carro.linha(c.template(), "Mirante"));
    }

    @Test
    public void rotaEscolhidaNoCarroAndaFalaEChega() throws Exception {
        // Starts listening for destino events before the choice is made, so the event sent from
        // the car choice is captured.
        String destino = p.ouvir("BeeRotaCarro", "destino");
        gps(0, 0);
        escolherNoCarro();
        esperar("a rota começar", NavegacaoNoCarro::ativa);
        p.idle();
        assertEquals("Mirante", p.respostas(destino).get(0).getJSONObject("data").getString("nome"));
        CarroEstado.Dados d = CarroEstado.atual();
        assertTrue(d.ativo);
        // Checks about 1.2 km with a 30 m tolerance.
        assertEquals(1200, d.restanteM, 30);
        assertEquals("Rota até Mirante, 1,2 quilômetros.", falas().get(0));
        NavigationTemplate t = (NavigationTemplate) c.template();
        // During navigation, the second action in the strip is Sair.
        assertEquals("Sair", Carro.titulos(t.getActionStrip()).get(1));

        gps(400, 0);
        // After 400 m north, about 800 m remain, which is below 900.
        esperar("a distância cair", () -> CarroEstado.atual().restanteM < 900);
        // Andou mais de 300 m: a navegação grátis é contada no servidor.
        esperar("contar a viagem", () -> NavGratisNoCarro.numerosParaTeste(app)[1] == 1
            && NavGratisNoCarro.numerosParaTeste(app)[2] == 0);

        // 1195 m north is about 6 m short of the destination, and navigation ends there.
        gps(1195, 0);
        esperar("chegar", () -> !NavegacaoNoCarro.ativa());
        assertEquals("Você chegou ao destino.", falas().get(falas().size() - 1));
        assertFalse(CarroEstado.atual().ativo);
    }

    @Test
    public void aQuartaNavegacaoGratisERecusada() throws Exception {
        // Each of the three trips travels 400 m so it is counted, and the wait until index 1
        // equals the trip number ensures the count is done before Sair is pressed.
        for (int i = 1; i <= 3; i++) {
            gps(0, 0);
            escolherNoCarro();
            esperar("a rota " + i, NavegacaoNoCarro::ativa);
            gps(400, 0);
            final int n = i;
            esperar("contar a viagem " + i, () -> NavGratisNoCarro.numerosParaTeste(app)[1] == n
                && NavGratisNoCarro.numerosParaTeste(app)[2] == 0);
            // Sair pelo botão do carro.
            Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Sair"));
            assertFalse(NavegacaoNoCarro.ativa());
        }
        gps(0, 0);
        escolherNoCarro();
        esperar("a recusa", () -> CarroEstado.status().startsWith("Suas 3 navegações grátis acabaram."));
        assertFalse(NavegacaoNoCarro.ativa());
        // A fala sai da thread da rota logo depois do status, ou quando a frase anterior termina.
        TextToSpeech voz = tts();
        // The spoken refusal spells out the number, while the status text uses the digit 3.
        esperar("a fala da recusa", () -> "Suas três navegações grátis acabaram. Continue com o plano Pro."
            .equals(shadowOf(voz).getLastSpokenText()));
    }

    @Test
    public void foraDaRotaRecalculaDaPosicaoNova() throws Exception {
        gps(0, 0);
        escolherNoCarro();
        esperar("a rota começar", NavegacaoNoCarro::ativa);
        // Keeps the current route object so the replacement can be detected by identity.
        RecalculoNativo.Rota antes = RecalculoNoCarro.valida(0);
        // Três leituras a 200 m a leste da linha.
        gps(300, 200);
        gps(320, 200);
        gps(340, 200);
        // Waits for a different Rota instance and for the request to have finished.
        esperar("a rota nova", () -> RecalculoNoCarro.valida(0) != antes && !RecalculoNoCarro.pedindo());
        assertTrue(falas().contains("Recalculando"));
        RecalculoNativo.Rota nova = RecalculoNoCarro.valida(0);
        // A rota nova parte de onde a moto está.
        assertEquals(LNG0 + 200 / (111_195.0 * Math.cos(Math.toRadians(LAT0))), nova.linha[1], 1e-5);
        // The second-to-last value of the flat lat,lng array is the destination latitude.
        assertEquals(LAT1, nova.linha[nova.linha.length - 2], 1e-6);

        // Saiu de novo (o vigia pede no máximo a cada 20 s) e, com o pedido ainda correndo, o
        // motorista sai da navegação: a rota do pedido não volta.
        Thread.sleep(20_000);
        // Holding the lock on the RecalculoNoCarro class blocks the recalculation thread when it
        // tries to enter a section synchronized on that class. The wait looks for the thread named
        // beerota-recalculo in the BLOCKED state, so Sair is pressed while the request is still
        // pending.
        synchronized (RecalculoNoCarro.class) {
            gps(400, 400);
            gps(420, 400);
            gps(440, 400);
            esperar("o pedido chegar", () -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> t.getName().equals("beerota-recalculo") && t.getState() == Thread.State.BLOCKED));
            Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Sair"));
        }
        esperar("o pedido acabar", () -> !RecalculoNoCarro.pedindo());
        // Once the lock is released and the request finishes, valida(0) returns null, so the late
        // route was not installed.
        assertNull(RecalculoNoCarro.valida(0));
    }

    @Test
    public void contaDoCarroGuardaOQueOAppMandou() throws Exception {
        p.chamar("BeeRotaCarro", "contaDoCarro", new JSONObject().put("token", "tok-bruno")
            .put("aparelho", "aparelho-123").put("usos", 7));
        assertEquals("tok-bruno", ApiDoCarro.token(app));
        assertEquals("aparelho-123", NavGratisNoCarro.aparelho(app));
        // After 7 uses are reported, numerosParaTeste reads 3 at index 0.
        assertEquals(3, NavGratisNoCarro.numerosParaTeste(app)[0]);
        // Chave do aparelho inválida fica de fora; a contagem do app nunca desce.
        p.chamar("BeeRotaCarro", "contaDoCarro", new JSONObject().put("aparelho", "x").put("usos", 1));
        assertEquals("aparelho-123", NavGratisNoCarro.aparelho(app));
        assertEquals(3, NavGratisNoCarro.numerosParaTeste(app)[0]);
        // doIniciar maps the HTTP status and error code: 403 with the limit code gives ACABOU, 401
        // gives SEM_LOGIN, and 500 gives SEM_REDE.
        assertEquals(GratisNoCarro.Resposta.ACABOU, GratisNoCarro.doIniciar(403, "beerota_nav_gratis_acabou"));
        assertEquals(GratisNoCarro.Resposta.SEM_LOGIN, GratisNoCarro.doIniciar(401, ""));
        assertEquals(GratisNoCarro.Resposta.SEM_REDE, GratisNoCarro.doIniciar(500, ""));
        // The limits are 300 for the third argument and 90 000 for the fourth: 299 with 89 000 is
        // not counted, and reaching either limit is. With the first flag true, even 5000 and 900
        // 000 are not counted.
        assertFalse(GratisNoCarro.deveContar(false, false, 299, 89_000));
        assertTrue(GratisNoCarro.deveContar(false, false, 300, 0));
        assertTrue(GratisNoCarro.deveContar(false, false, 0, 90_000));
        assertFalse(GratisNoCarro.deveContar(true, false, 5000, 900_000));
    }
}
