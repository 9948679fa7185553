package br.com.garvavo.beerota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Resources;

import androidx.core.view.ViewCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void abreServindoAPaginaDoApkComOsSeisPluginsEOsCanais() {
        Ponte p = Ponte.abrir();
        assertEquals("https://localhost",
            ((ShadowWebView) shadowOf(p.webView())).getLastLoadedUrl());
        assertTrue(p.webView() instanceof WebViewVivo);
        for (String nome : new String[] {"AtualizadorDireto", "LembretePerto", "BeeRotaCarro",
                "BeeRotaTripper", "BeeRotaChaveiro", "BeeRotaIntegridade"}) {
            assertNotNull(nome, p.activity.getBridge().getPlugin(nome));
        }
        NotificationManager nm = p.activity.getSystemService(NotificationManager.class);
        NotificationChannel avisos = nm.getNotificationChannel("beerota_avisos");
        assertEquals("android.resource://br.com.garvavo.beerota/raw/beerota_aviso",
            avisos.getSound().toString());
        for (String[] a : MainActivity.CANAIS_ALERTAS) {
            assertEquals(a[1], nm.getNotificationChannel(a[0]).getName());
            assertTrue(a[3], nm.getNotificationChannel(a[0]).getSound().toString().endsWith("/raw/" + a[3]));
        }
        // O som de cada canal existe em res/raw.
        Resources res = p.activity.getResources();
        assertTrue(res.getIdentifier("alerta_tempestade", "raw", p.activity.getPackageName()) != 0);
    }

    @Test
    public void asMedidasDaZonaSeguraChegamAPagina() {
        Ponte p = Ponte.abrir();
        ViewCompat.requestApplyInsets(p.webView());
        p.idle();
        boolean achou = false;
        synchronized (Ponte.SCRIPTS) {
            for (String js : Ponte.SCRIPTS) achou |= js.contains("--br-inset-top") && js.contains("--br-inset-bottom");
        }
        assertTrue(achou);
    }

    @Test
    public void aWebChamaUmPluginPeloAndroidBridgeEARespostaVolta() throws Exception {
        Ponte p = Ponte.abrir();
        JSONObject r = p.chamar("BeeRotaCarro", "conexao", null);
        assertTrue(r.toString(), r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").has("conectado"));
    }

    @Test
    public void cadaNumeroDoRJavaNomeiaOMesmoRecurso() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int conferidos = 0;
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field f : tipo.getDeclaredFields()) {
                int id = f.getInt(null);
                String nome = tipo.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                assertEquals(f.toString(), nome, res.getResourceEntryName(id));
                assertEquals(f.toString(), tipo.getSimpleName(), res.getResourceTypeName(id));
                conferidos++;
            }
        }
        assertTrue(conferidos > 50);
    }
}
