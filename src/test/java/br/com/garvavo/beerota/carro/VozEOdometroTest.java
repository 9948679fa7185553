/*
 * Covers the speech wrapper, the odometer, the off-route watcher, route parsing and the position
 * extrapolator. The voice test takes the TextToSpeech instance by reflection, fires its init
 * listener, and then checks pt-BR selection, queued and urgent speech, the waiting rule and
 * stopping. The odometer test injects fixes with a chosen accuracy and age through the shadow
 * LocationManager, then reads the distance, the accepted readings and the seconds through the
 * bridge. The remaining rules are called directly: OdometroConta, RecalculoNativo.Vigia,
 * OSRM-style route JSON with its spoken prompts, and Extrapolador.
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
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import br.com.garvavo.beerota.Ponte;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VozEOdometroTest {

    @Test
    public void falarEmPortuguesUrgenteInterrompeECalarPara() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        Ponte p = Ponte.abrir();
        java.lang.reflect.Field f = VozNavegacao.class.getDeclaredField("tts");
        f.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) f.get(VozNavegacao.de(p.activity));
        JSONObject estado = p.chamar("BeeRotaCarro", "vozEstado", null).getJSONObject("data");
        // Before the init listener fires, vozEstado reports the voice as not ready.
        assertFalse(estado.getBoolean("pronta"));
        // O motor de voz do Android sobe.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        estado = p.chamar("BeeRotaCarro", "vozEstado", null).getJSONObject("data");
        assertTrue(estado.getBoolean("pronta"));
        assertEquals("sim", estado.getString("ptBR"));
        assertEquals(new Locale("pt", "BR"), shadowOf(tts).getCurrentLanguage());

        p.chamar("BeeRotaCarro", "falar", new JSONObject().put("texto", "Em 200 metros, vire à direita"));
        p.chamar("BeeRotaCarro", "falar", new JSONObject().put("texto", "Radar a 300 metros"));
        p.chamar("BeeRotaCarro", "falar", new JSONObject().put("texto", "Tempestade à frente").put("urgente", true));
        // All three phrases reach the engine in the order they were called.
        assertEquals(Arrays.asList("Em 200 metros, vire à direita", "Radar a 300 metros", "Tempestade à frente"),
            shadowOf(tts).getSpokenTextList());
        // Enquanto uma frase toca, a próxima espera; a urgente não.
        assertTrue(VozNavegacao.deveEsperar(true, false, 2000));
        assertFalse(VozNavegacao.deveEsperar(true, true, 2000));
        assertFalse(VozNavegacao.deveEsperar(true, false, VozNavegacao.FRASE_PRESA_MS));
        p.chamar("BeeRotaCarro", "calar", null);
        assertTrue(shadowOf(tts).isStopped());
    }

    /** Uma leitura do GPS, {@code idadeS} segundos atrás, a metros ao norte da partida. */
    static void gps(Application app, double norteM, float precisao, long idadeS) {
        // Advances the looper 1.1 s first, so successive fixes are at least a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5505 + norteM / 111_195.0);
        l.setLongitude(-46.6333);
        l.setAccuracy(precisao);
        // The fix's elapsed-realtime stamp is set idadeS seconds in the past, so each reading
        // carries its own age.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - idadeS * 1_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void odometroSomaOCaminhoEDescartaOQueNaoPresta() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Ponte p = Ponte.abrir();
        // inicio is 600 s ago and the last accepted fix is 20 s old, which matches the expected
        // count of about 580 seconds.
        double inicio = System.currentTimeMillis() - 600_000;
        assertTrue(p.chamar("BeeRotaCarro", "odometroLigar", new JSONObject().put("inicio", inicio))
            .getJSONObject("data").getBoolean("ligado"));
        // 100 m a cada 10 s; no meio, uma leitura imprecisa e um salto de 5 km em 10 s.
        gps(app, 0, 5, 60);
        gps(app, 100, 5, 50);
        gps(app, 180, 80, 45);
        gps(app, 200, 5, 40);
        gps(app, 5200, 5, 30);
        gps(app, 300, 5, 30);
        gps(app, 400, 5, 20);
        JSONObject r = p.chamar("BeeRotaCarro", "odometro", null).getJSONObject("data");
        // The 0 → 100 → 200 → 300 → 400 steps add 0.4 km. The 80 m accuracy fix is dropped, and
        // the 5 km jump is dropped because the next fix is back near 300 m; leituras counts the
        // four added steps.
        assertEquals(0.4, r.getDouble("km"), 0.005);
        assertEquals(4, r.getInt("leituras"));
        assertEquals(580, r.getLong("segundos"), 2);

        p.chamar("BeeRotaCarro", "odometroDesligar", new JSONObject().put("inicio", inicio));
        // After switching off, a new fix adds nothing and km stays at 0.4.
        gps(app, 500, 5, 10);
        r = p.chamar("BeeRotaCarro", "odometro", null).getJSONObject("data");
        assertFalse(r.getBoolean("ligado"));
        assertEquals(0.4, r.getDouble("km"), 0.005);
    }

    @Test
    public void regrasDoOdometro() {
        // Start time 0; ler returns true only when a reading adds distance.
        OdometroConta c = new OdometroConta(0);
        assertFalse(c.ler(-23.55, -46.63, 5, 1000));          // âncora
        // 0.0001° of latitude is about 11 m.
        assertFalse(c.ler(-23.5501, -46.63, 5, 2000));        // 11 m: menos que o passo mínimo
        assertFalse(c.ler(-23.54, -46.63, 40, 3000));         // precisão ruim
        // Time -1 falls before the start time 0.
        assertFalse(c.ler(-23.55, -46.63, 5, -1));            // antes do início
        assertFalse(c.ler(-23.46, -46.63, 5, 5000));          // 10 km em 4 s: salto
        // Ten seconds later, and about 111 m from the jumped point, the reading becomes the new
        // anchor without adding distance.
        assertFalse(c.ler(-23.459, -46.63, 5, 15000));        // salto confirmado: vira a âncora
        assertTrue(c.ler(-23.458, -46.63, 5, 25000));
        // 0.001° of latitude is about 111 m.
        assertEquals(0.111, c.km(), 0.002);
        // 25 seconds is the last time, 25 000 ms, minus the start time of 0.
        assertEquals(25, c.segundos());
    }

    @Test
    public void regrasDoRecalculoEDoExtrapolador() throws Exception {
        RecalculoNativo.Vigia v = new RecalculoNativo.Vigia();
        // The third reading beyond 60 m asks for a route. A reading 1 s later is refused. A
        // reading at 60 m counts as inside and resets the count, so 61 m starts it again.
        assertFalse(v.leitura(true, 70, 100_000));
        assertFalse(v.leitura(true, 80, 101_000));
        assertTrue(v.leitura(true, 90, 102_000));
        assertFalse(v.leitura(true, 90, 103_000));            // espera 20 s entre pedidos
        assertFalse(v.leitura(true, 60, 130_000));            // 60 m ainda é dentro: zera
        assertFalse(v.leitura(true, 61, 131_000));

        // Coordinates are [lng, lat]: north 0.0045° (about 500 m), then east 0.0045° onto Rua B
        // with a right turn, 1000 m in all.
        RecalculoNativo.Rota r = RecalculoNoCarro.ler(
            "{\"code\":\"Ok\",\"routes\":[{\"distance\":1000,\"duration\":100,"
            + "\"geometry\":{\"coordinates\":[[0,0],[0,0.0045],[0.0045,0.0045]]},\"legs\":[{\"steps\":["
            + "{\"distance\":500,\"name\":\"\",\"maneuver\":{\"type\":\"depart\"}},"
            + "{\"distance\":500,\"name\":\"Rua B\",\"maneuver\":{\"type\":\"turn\",\"modifier\":\"right\"}},"
            + "{\"distance\":0,\"name\":\"\",\"maneuver\":{\"type\":\"arrive\"}}]}]}]}", false);
        // 0.0009° north, about 100 m along the first leg, leaves 400 m to the turn and 900 m in
        // total.
        RecalculoNativo.Situacao s = RecalculoNativo.situacao(r, 0.0009, 0);
        assertEquals("turn", s.proxima.tipo);
        assertEquals(400, s.ateManobra, 5);
        assertEquals(900, s.restanteM, 5);
        assertEquals("Em 400 metros, vire à direita na Rua B", RecalculoNativo.primeiraFala(r, s.progressoM));
        // Moving from the current progress to 450 crosses at least one prompt.
        List<String> cruzadas = RecalculoNativo.falasEntre(r, s.progressoM, 450);
        assertTrue(cruzadas.toString(), cruzadas.size() >= 1);
        assertEquals("Siga em frente", RecalculoNativo.semPontoCardeal("Siga para o norte"));
        // A code other than Ok makes ler throw with the code as the message; mensagem returns an
        // empty string when nothing is thrown.
        assertEquals("NoRoute", mensagem("{\"code\":\"NoRoute\"}"));

        // The point 0.0045° along and 0.0009° off the line (0,0)-(0.009,0) projects about 500 m
        // along it and about 100 m to one side.
        double[] na = Extrapolador.naLinha(new double[] {0, 0, 0.009, 0}, 0.0045, 0.0009);
        assertEquals(500, na[1], 5);
        assertEquals(100, na[2], 5);
        assertNull(Extrapolador.naLinha(new double[] {0, 0}, 0, 0));
        Extrapolador.Fixo f = new Extrapolador.Fixo();
        f.lat = 0.0009; f.lng = 0; f.velMs = 10; f.em = 10_000;
        // The fix is about 100 m beyond the app's position at 10 m/s, so ateManobra drops from 300
        // to 200 and restanteS from 100 to 90.
        Extrapolador.Resultado a = Extrapolador.ajustar(0, 0, 0, 0, 300, 1000, 100, 1, f, 12_000);
        assertEquals(200, a.ateManobra, 2);
        assertEquals(90, a.restanteS, 1);
        // A fix 6 s older than now, or app data at 9 000 close to now, returns null instead of an
        // adjustment.
        assertNull(Extrapolador.ajustar(0, 0, 0, 0, 300, 1000, 100, 1, f, 16_000));   // fixo velho
        assertNull(Extrapolador.ajustar(0, 0, 0, 0, 300, 1000, 100, 9_000, f, 12_000)); // app recente
    }

    /**
     * Returns the exception message from ler, or an empty string when it parses without error.
     */
    private static String mensagem(String json) {
        try {
            RecalculoNoCarro.ler(json, false);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
