package br.com.garvavo.beerota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LembreteTest {
    // Três lugares em volta da Praça da Sé; o mais longe fica a uns 3 km.
    static final double LAT = -23.5505, LNG = -46.6333;

    private Ponte p;
    private Application app;

    @Before
    public void abrir() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        p = Ponte.abrir();
    }

    static JSONObject config(JSONObject regras, JSONArray recentes, boolean comPosicao) throws Exception {
        JSONArray lugares = new JSONArray()
            .put(new JSONObject().put("id", 1).put("lat", -23.5600).put("lng", -46.6333).put("raio", 200).put("nome", "Bar do Zé"))
            .put(new JSONObject().put("id", "mirante").put("lat", -23.5505).put("lng", -46.6150).put("raio", 100).put("nome", "Mirante"))
            .put(new JSONObject().put("id", 3).put("lat", -23.5800).put("lng", -46.6333).put("nome", "Posto"));
        JSONObject c = new JSONObject().put("lugares", lugares)
            .put("regras", regras).put("recentes", recentes == null ? new JSONArray() : recentes);
        if (comPosicao) c.put("lat", LAT).put("lng", LNG);
        return c;
    }

    static JSONObject regras() throws Exception {
        return new JSONObject().put("ativo", true).put("silencio_de", 0).put("silencio_ate", 0)
            .put("limite_dia", 5).put("espera_horas", 24).put("raio_minimo_m", 150);
    }

    void posicao(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        p.idle();
    }

    List<Notification> avisos() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Sai do ponto de partida e entra no Bar do Zé (1 km ao sul). */
    void chegarNoBar() {
        posicao(LAT, LNG);
        posicao(-23.5600, -46.6333);
    }

    @Test
    public void chegarPertoDeUmLugarAvisaComOLinkDele() throws Exception {
        JSONObject r = p.chamar("LembretePerto", "configurar", config(regras(), null, true));
        assertTrue(r.getJSONObject("data").getBoolean("ok"));
        chegarNoBar();

        assertEquals(1, avisos().size());
        Notification n = avisos().get(0);
        ShadowNotification sn = shadowOf(n);
        assertEquals("Você está perto de Bar do Zé", sn.getContentTitle().toString());
        assertEquals("beerota_avisos", n.getChannelId());
        Intent link = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("beerota://local/1", link.getDataString());
        assertEquals(1, LembreteCercas.prefs(app).getInt("dia_n", 0));
        assertTrue(LembreteCercas.prefs(app).getLong("aviso_1", 0) > 0);

        // Sai e volta dentro da espera: nada de novo.
        posicao(LAT, LNG);
        posicao(-23.5600, -46.6333);
        assertEquals(1, avisos().size());
    }

    @Test
    public void tocarNoAvisoLevaOLinkDoLugarAPagina() throws Exception {
        String ouvinte = p.ouvir("App", "appUrlOpen");
        p.chamar("LembretePerto", "configurar", config(regras(), null, true));
        chegarNoBar();

        avisos().get(0).contentIntent.send();
        // O Android entrega o link à MainActivity já aberta (singleTask).
        p.controle.newIntent(shadowOf(app).getNextStartedActivity());
        p.idle();
        assertEquals("beerota://local/1",
            p.respostas(ouvinte).get(0).getJSONObject("data").getString("url"));
    }

    @Test
    public void silencioLimiteDoDiaERecentesNaoAvisam() throws Exception {
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        p.chamar("LembretePerto", "configurar", config(regras()
            .put("silencio_de", hora).put("silencio_ate", (hora + 1) % 24), null, true));
        chegarNoBar();
        assertEquals(0, avisos().size());

        LembreteCercas.prefs(app).edit().putString("dia", new java.text.SimpleDateFormat("yyyy-MM-dd",
            java.util.Locale.US).format(new java.util.Date())).putInt("dia_n", 5).apply();
        p.chamar("LembretePerto", "configurar", config(regras(), null, true));
        chegarNoBar();
        assertEquals(0, avisos().size());

        LembreteCercas.prefs(app).edit().putInt("dia_n", 0).apply();
        p.chamar("LembretePerto", "configurar", config(regras(), new JSONArray().put(1), true));
        chegarNoBar();
        assertEquals(0, avisos().size());
    }

    @Test
    public void sairDaAncoraRemontaAsCercasNaNovaPosicao() throws Exception {
        p.chamar("LembretePerto", "configurar", config(regras(), null, true));
        posicao(LAT, LNG);
        // 20 km ao norte: fora da âncora (metade do lugar mais longe, no mínimo 1,5 km).
        posicao(-23.3700, -46.6333);
        assertEquals("-23.37", LembreteCercas.prefs(app).getString("ultima_lat", ""));
        assertEquals(0, avisos().size());
    }

    @Test
    public void depoisDoBootAsCercasVoltamEDesligarTiraTudo() throws Exception {
        p.chamar("LembretePerto", "configurar", config(regras(), null, true));
        // O boot apaga as cercas do sistema.
        com.google.android.gms.location.LocationServices.getGeofencingClient(app)
            .removeGeofences(LembreteCercas.intencao(app));
        chegarNoBar();
        assertEquals(0, avisos().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        p.idle();
        chegarNoBar();
        assertEquals(1, avisos().size());

        p.chamar("LembretePerto", "desligar", null);
        LembreteCercas.prefs(app).edit().remove("aviso_mirante").apply();
        posicao(LAT, LNG);
        posicao(-23.5505, -46.6150);
        assertEquals(1, avisos().size());
        assertFalse(LembreteCercas.prefs(app).getBoolean("ligado", true));
    }

    @Test
    public void semPosicaoGuardaAConfigMasNaoMontaCercas() throws Exception {
        JSONObject r = p.chamar("LembretePerto", "configurar", config(regras(), null, false));
        assertTrue(r.getBoolean("success"));
        assertTrue(LembreteCercas.prefs(app).getString("config", "").contains("Mirante"));
        chegarNoBar();
        assertEquals(0, avisos().size());
    }

    @Test
    public void permissoesPelosApelidosEAjustesDoApp() throws Exception {
        JSONObject r = p.chamar("LembretePerto", "checkPermissions", null).getJSONObject("data");
        assertEquals("granted", r.getString("localizacao"));
        assertEquals("granted", r.getString("avisos"));
        p.chamar("LembretePerto", "abrirAjustes", null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:br.com.garvavo.beerota", i.getDataString());
    }

    @Test
    public void regrasDoLembrete() {
        assertTrue(RegrasLembrete.emSilencio(23, 22, 6));
        assertTrue(RegrasLembrete.emSilencio(3, 22, 6));
        assertFalse(RegrasLembrete.emSilencio(6, 22, 6));
        assertTrue(RegrasLembrete.emSilencio(13, 12, 14));
        assertFalse(RegrasLembrete.emSilencio(14, 12, 14));
        assertFalse(RegrasLembrete.emSilencio(5, 5, 5));
        assertTrue(RegrasLembrete.emEspera(10_000, 5_000, 1));
        assertFalse(RegrasLembrete.emEspera(5_000 + 3_600_000L, 5_000, 1));
        assertFalse(RegrasLembrete.emEspera(10_000, 0, 24));
        assertTrue(RegrasLembrete.limiteDoDiaAtingido(3, 3));
        assertFalse(RegrasLembrete.limiteDoDiaAtingido(2, 3));
        assertFalse(RegrasLembrete.limiteDoDiaAtingido(100, 0));
    }
}
