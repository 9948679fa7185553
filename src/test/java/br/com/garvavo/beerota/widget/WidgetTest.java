/*
 * Checks the home-screen widget WidgetBeeRota as Robolectric's widget shadow draws it. A
 * BeeRotaCarro widget call carries a token, the local ServidorBeeRota's base URL and a position.
 * The test then polls the TextViews rendered for widget id 7. Each test gets a fresh server and
 * bridge in abrir, and fechar closes the server. The tokens pick the server's answers, covering
 * two accounts, a refused token and a logged-out user, and the pure Textos helpers are checked
 * last.
 */
package br.com.garvavo.beerota.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.R;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private ServidorBeeRota servidor;
    private Ponte p;
    private ShadowAppWidgetManager widgets;
    private Application app;

    @Before
    public void abrir() throws Exception {
        ServidorBeeRota.confiar();
        servidor = new ServidorBeeRota(0);
        app = RuntimeEnvironment.getApplication();
        p = Ponte.abrir();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // O usuário põe o widget na tela inicial.
        widgets.bindAppWidgetId(7, new ComponentName(app, WidgetBeeRota.class));
    }

    @After
    public void fechar() { servidor.close(); }

    String texto(int id) {
        View v = widgets.getViewFor(7);
        // Returns null until the widget has been drawn once, so esperarTexto keeps polling.
        return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Espera o widget mostrar o texto (o /widget vem numa thread, que redesenha campo a campo). */
    void esperarTexto(int id, String esperado) throws Exception {
        // The deadline is 10 s on nanoTime. Each round lets the bridge run queued work and sleeps
        // 20 ms, and after the deadline the assert reports whatever text is shown.
        long fim = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < fim && !esperado.equals(texto(id))) {
            p.idle();
            Thread.sleep(20);
        }
        assertEquals(esperado, texto(id));
    }

    /** A nota certa, e o resto do mesmo desenho já aplicado. */
    void esperarNota(String nota) throws Exception {
        esperarTexto(R.id.widget_nota, nota);
        // The fixed 200 ms pause gives the fields redrawn one by one time to catch up with the
        // note before they are read without waiting.
        Thread.sleep(200);
    }

    /**
     * Builds the widget call's options; the token picks the server's answer and api points at the
     * local server.
     */
    JSONObject conta(String token, double lat, double lng) throws Exception {
        return new JSONObject().put("token", token).put("api", servidor.base())
            .put("chave", "brapp_teste").put("lat", lat).put("lng", lng);
    }

    @Test
    public void mostraOTempoEOsPontosDeCadaConta() throws Exception {
        p.chamar("BeeRotaCarro", "widget", conta("tok-ana", -23.55, -46.63));
        esperarNota("Bom pra rodar");
        // Position is waited for separately, since it may arrive after the note.
        esperarTexto(R.id.widget_posicao, "2º no mês");
        assertEquals("29°", texto(R.id.widget_temp));
        assertEquals("\u2600\ufe0f", texto(R.id.widget_icone));
        assertEquals("qui 27° chuva  ·  sex 25°", texto(R.id.widget_aviso));
        assertEquals("1840", texto(R.id.widget_pontos));

        p.chamar("BeeRotaCarro", "widget", conta("tok-bruno", -22.70, -45.60));
        // Switching accounts must redraw every field, including the warning and the button label.
        esperarNota("Melhor ficar");
        assertEquals("Tempestade na serra até as 18h", texto(R.id.widget_aviso));
        esperarTexto(R.id.widget_posicao, "3º no mês");
        assertEquals("Rolês perto", texto(R.id.widget_botao));
    }

    @Test
    public void tokenRecusadoApagaEDeslogadoPedeEntrar() throws Exception {
        p.chamar("BeeRotaCarro", "widget", conta("tok-carla", -23.55, -46.63));
        esperarNota("Bom pra rodar");
        esperarTexto(R.id.widget_posicao, "1º no mês");

        p.chamar("BeeRotaCarro", "widget", conta("tok-velho", -23.55, -46.63));
        esperarNota("Abrindo o tempo…");
        // A refused token shows the loading note and hides the widget_lado panel.
        assertEquals(View.GONE, widgets.getViewFor(7).findViewById(R.id.widget_lado).getVisibility());

        // An empty token with casa true gives the sign-in prompt and a home button.
        p.chamar("BeeRotaCarro", "widget", conta("", -23.55, -46.63).put("casa", true));
        esperarNota("Entre no beeRota");
        assertEquals("para ver o tempo e os seus pontos", texto(R.id.widget_aviso));
        assertEquals("⌂  Ir para casa", texto(R.id.widget_botao));
        widgets.getViewFor(7).findViewById(R.id.widget_botao).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("beerota://casa", i.getDataString());
        widgets.getViewFor(7).performClick();
        assertEquals("beerota://tela/mapa", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void textosDoWidget() throws Exception {
        // An unknown note falls back to "Rodar com atenção".
        assertEquals("Rodar com atenção", WidgetBeeRota.Textos.nota("qualquer"));
        assertEquals(WidgetBeeRota.Textos.ROSA, WidgetBeeRota.Textos.corDaNota("ruim"));
        assertEquals("\u2601\ufe0f", WidgetBeeRota.Textos.icone(null));
        assertEquals("\u26c8\ufe0f", WidgetBeeRota.Textos.icone("trovoada"));
        JSONObject t = new JSONObject().put("aviso", JSONObject.NULL).put("dias", new JSONArray()
            .put(new JSONObject().put("d", "Hoje"))
            .put(new JSONObject().put("d", "Sáb").put("max", 28).put("chuva", 50)));
        // With a null aviso the text is built from the days: "Hoje" without max adds nothing, and
        // Sáb with max 28 and chuva 50 becomes "sáb 28° chuva".
        assertEquals("sáb 28° chuva", WidgetBeeRota.Textos.aviso(t));
        // A null posicao_mes gives an empty string.
        assertEquals("", WidgetBeeRota.Textos.posicao(new JSONObject().put("posicao_mes", JSONObject.NULL)));
    }
}
