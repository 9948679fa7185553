/*
 * Calls two plugins through Ponte, as the web side would. For BeeRotaCarro, "manterVivo" is
 * checked against the static WebViewVivo.manterVisivel flag and the shadow's latest wake lock, and
 * "bateria" against the shadow's battery-optimization setting for this package. For
 * BeeRotaIntegridade, "token" is checked for being repeatable per projeto and hash pair, and for
 * its error messages on bad input. Each test opens its own activity.
 */
package br.com.garvavo.beerota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VivoEIntegridadeTest {

    @Test
    public void manterVivoLigaEDesligaAVisibilidadeEOWakeLock() throws Exception {
        Ponte p = Ponte.abrir();
        // With ligar true, one call both sets the visibility flag and acquires a wake lock tagged
        // "beerota:navegando". With ligar false, that same lock object is released and the flag
        // cleared.
        JSONObject r = p.chamar("BeeRotaCarro", "manterVivo", new JSONObject().put("ligar", true));
        assertTrue(r.getJSONObject("data").getBoolean("ligado"));
        assertTrue(WebViewVivo.manterVisivel);
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        assertEquals("beerota:navegando", shadowOf(trava).getTag());
        assertTrue(trava.isHeld());

        r = p.chamar("BeeRotaCarro", "manterVivo", new JSONObject().put("ligar", false));
        assertFalse(r.getJSONObject("data").getBoolean("ligado"));
        assertFalse(WebViewVivo.manterVisivel);
        assertFalse(trava.isHeld());

        // Sem cpu, não segura a CPU.
        ShadowPowerManager.clearWakeLocks();
        // The wake locks were cleared just before this call, so a null latest lock proves this
        // call acquired none. This call sends no "ligar" key at all, only cpu and visivel.
        p.chamar("BeeRotaCarro", "manterVivo", new JSONObject().put("cpu", false).put("visivel", false));
        assertEquals(null, ShadowPowerManager.getLatestWakeLock());
        assertFalse(WebViewVivo.manterVisivel);
    }

    @Test
    public void bateriaDizSeOAppEstaLivreDaOtimizacao() throws Exception {
        Ponte p = Ponte.abrir();
        // The shadow PowerManager starts with the package not exempt, so semRestricao is false
        // until the next line exempts this package name.
        assertFalse(p.chamar("BeeRotaCarro", "bateria", null).getJSONObject("data").getBoolean("semRestricao"));
        shadowOf(p.activity.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(p.activity.getPackageName(), true);
        assertTrue(p.chamar("BeeRotaCarro", "bateria", null).getJSONObject("data").getBoolean("semRestricao"));
    }

    @Test
    public void tokenDaIntegridadeVemDoProjetoEDoHash() throws Exception {
        Ponte p = Ponte.abrir();
        String a = token(p, "123456", "hash-a");
        String b = token(p, "123456", "hash-b");
        String c = token(p, "987654", "hash-a");
        // Changing only the hash, or only the projeto, changes the token, while repeating the same
        // pair gives the same token back.
        assertNotEquals(a, b);
        assertNotEquals(a, c);
        assertEquals(a, token(p, "123456", "hash-a"));

        // A projeto of "abc" fails with "projeto inválido", and a valid projeto without hash fails
        // with "faltam o projeto e o desafio". Errors come back under "error.message" instead of
        // "data".
        JSONObject ruim = p.chamar("BeeRotaIntegridade", "token",
            new JSONObject().put("projeto", "abc").put("hash", "x"));
        assertEquals("projeto inválido", ruim.getJSONObject("error").getString("message"));
        ruim = p.chamar("BeeRotaIntegridade", "token", new JSONObject().put("projeto", "123456"));
        assertEquals("faltam o projeto e o desafio", ruim.getJSONObject("error").getString("message"));
    }

    private static String token(Ponte p, String projeto, String hash) throws Exception {
        JSONObject r = p.chamar("BeeRotaIntegridade", "token",
            new JSONObject().put("projeto", projeto).put("hash", hash));
        // The whole response is the failure message, so an unexpected error text shows up in the
        // test output.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data").getString("token");
    }
}
