/*
 * Checks that opening the app serves the web content from the newer package under "/miolo/" and
 * counts one attempt. When nothing confirms that package within the 41 seconds the main looper is
 * advanced, the bridge falls back to "public". The state then reports that package as "ruim" and
 * "servindo" as 0.
 */
package br.com.garvavo.beerota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A abertura decide uma vez por processo: esta classe roda numa JVM só dela. */
@RunWith(RobolectricTestRunner.class)
public class MioloAbrirTest {

    @Test
    public void abreNoPacoteNovoEOVigiaVoltaParaOApkSemConfirmacao() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This runs before Ponte.abrir because the serving path is chosen while the activity is
        // being set up.
        AtualizadorTest.pacoteNaGaveta(app);
        // O mesmo APK já abriu antes (o Capacitor guardou a versão).
        app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
            .putString("lastBinaryVersionCode", "2026111112")
            .putString("lastBinaryVersionName", "2026.11.11").commit();
        // Ponte.abrir runs setup and drains the main looper, so the server base path is already
        // decided when it returns.
        Ponte p = Ponte.abrir();
        assertTrue(p.activity.getBridge().getServerBasePath().endsWith("/miolo/" + AtualizadorTest.NOVO));
        JSONObject e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertEquals(AtualizadorTest.NOVO, e.getLong("servindo"));
        assertEquals(1, e.getInt("tentativas"));

        // This only moves the Robolectric clock and makes no confirming call, so the fallback the
        // next assertion expects must be triggered by elapsed time alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals("public", p.activity.getBridge().getServerBasePath());
        e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertEquals(AtualizadorTest.NOVO, e.getLong("ruim"));
        assertEquals(0, e.getLong("servindo"));
    }
}
