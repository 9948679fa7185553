/*
 * Tests the car screens against a local ServidorBeeRota and a phone-side Ponte. Before each test
 * the server is trusted and started, the activity opened and any route ended. After each test,
 * CarroEstado.pedirSair is called and the server closed. Car actions reach the phone as plugin
 * listener events, read through Ponte.respostas. The tests cover search merging, navigate intents,
 * the destinations list, settings in both directions, group, radar and RC alerts, diagnostics, and
 * the pure rules in IntencaoNavegar and RegrasNoCarro.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.car.app.model.Alert;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarroTelasTest {
    private ServidorBeeRota servidor;
    private Ponte p;

    @Before
    public void abrir() throws Exception {
        ServidorBeeRota.confiar();
        // servidor.base() is the address handed to the app in entrar, so searches query this
        // instance.
        servidor = new ServidorBeeRota(0);
        p = Ponte.abrir();
        p.chamar("BeeRotaCarro", "encerrar", null);
    }

    @After
    public void fechar() {
        // Uma rota começada no carro não passa para o próximo teste.
        CarroEstado.pedirSair();
        servidor.close();
    }

    /**
     * This sends the "widget" call with the token, the server base and a test key. The token
     * varies by test, and is empty in one of them.
     */
    void entrar(String token) throws Exception {
        p.chamar("BeeRotaCarro", "widget", new JSONObject().put("token", token)
            .put("api", servidor.base()).put("chave", "brapp_teste"));
    }

    /**
     * Submits the query, then polls for up to 10 s, idling the looper and sleeping 20 ms each
     * round. It stops once the empty-list message no longer starts with "Buscando", so both real
     * results and a prompt, as for short queries, end the wait. It returns the row titles.
     */
    static List<String> resultados(Carro c, String busca) throws Exception {
        SearchTemplate t = (SearchTemplate) c.template();
        t.getSearchCallbackDelegate().sendSearchSubmitted(busca, Carro.FEITO);
        Carro.idle();
        long fim = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < fim) {
            Carro.idle();
            ItemList l = ((SearchTemplate) c.template()).getItemList();
            if (l.getNoItemsMessage() == null || !l.getNoItemsMessage().toString().startsWith("Buscando"))
                return Carro.linhas(l);
            Thread.sleep(20);
        }
        throw new AssertionError("a busca não voltou");
    }

    @Test
    public void buscaJuntaAsFontesSemRepetirEAbreARota() throws Exception {
        entrar("tok-ana");
        Carro c = Carro.abrir();
        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Buscar"));
        assertTrue(c.topo() instanceof BuscaCarScreen);

        // Endereços primeiro, depois os lugares; o Café Estação fica a 70 m da Rua da Estação: sai.
        assertEquals(Arrays.asList("Avenida Brasil, 500", "Posto Estrela"), resultados(c, "campinas"));
        assertEquals(Arrays.asList("Rua da Estação, 12"), resultados(c, "estacao"));
        List<String> postos = resultados(c, "posto");
        // The list is sorted first, so only which places are returned is checked, not their order.
        Collections.sort(postos);
        assertEquals(Arrays.asList("Posto Estrela", "Posto da Serra"), postos);
        // Menos de 3 letras não busca.
        assertEquals(Collections.emptyList(), resultados(c, "po"));
        // After a query that is too short, the list shows the prompt instead of a
        // search-in-progress message.
        assertEquals("Diga ou digite o nome do lugar",
            ((SearchTemplate) c.template()).getItemList().getNoItemsMessage().toString());

        String ouvinte = p.ouvir("BeeRotaCarro", "destino");
        resultados(c, "estrela");
        // Tapping the first "estrela" result sends a "destino" event whose nome is "Posto Estrela"
        // and returns the car to NavegacaoCarScreen.
        Carro.tocar((Row) ((SearchTemplate) c.template()).getItemList().getItems().get(0));
        p.idle();
        assertEquals("Posto Estrela", p.respostas(ouvinte).get(0).getJSONObject("data").getString("nome"));
        assertTrue(c.topo() instanceof NavegacaoCarScreen);
    }

    @Test
    public void navegarParaUmPontoOuUmTexto() throws Exception {
        String ouvinte = p.ouvir("BeeRotaCarro", "destino");
        Intent navegar = new Intent("androidx.car.app.action.NAVIGATE",
            Uri.parse("geo:-23.5505,-46.6333?q=Praça da Sé"));
        // O host acha o app pelo manifesto, como num carro de verdade.
        List<ResolveInfo> apps = p.activity.getPackageManager().queryIntentActivities(navegar, 0);
        assertEquals(1, apps.size());
        assertEquals("br.com.garvavo.beerota", apps.get(0).activityInfo.packageName);
        assertEquals("br.com.garvavo.beerota.MainActivity", apps.get(0).activityInfo.name);
        // A NAVIGATE intent with a geo point and a q opens straight into navigation. It emits
        // "destino" with the name taken from q and the coordinates from the point.
        Carro c = Carro.abrir(navegar);
        assertTrue(c.topo() instanceof NavegacaoCarScreen);
        p.idle();
        JSONObject destino = p.respostas(ouvinte).get(0).getJSONObject("data");
        assertEquals("Praça da Sé", destino.getString("nome"));
        assertEquals(-23.5505, destino.getDouble("lat"), 1e-9);

        entrar("");
        // A google.navigation query that is text only opens the search screen instead, prefilled
        // with "Posto Estrela" after the "+" is turned into a space.
        c.sessao.getSession().onNewIntent(new Intent("androidx.car.app.action.NAVIGATE",
            Uri.parse("google.navigation:q=Posto+Estrela")));
        Carro.idle();
        assertTrue(c.topo() instanceof BuscaCarScreen);
        assertEquals("Posto Estrela", ((SearchTemplate) c.template()).getInitialSearchText());
    }

    @Test
    public void destinosDoAppEOsRecentesDoCarro() throws Exception {
        DestinosDoCarro.lembrar(p.activity, new RegrasNoCarro.Destino("busca", "Mirante da Serra", "", -22.739, -45.591));
        // The expected order is the search entry, then Casa and Trabalho, then the recent "Mirante
        // da Serra", then the saved "Oficina". "Minha casa" and "Firma" are shown as "Casa" and
        // "Trabalho", and "Sem posição", which has no lat or lng, is left out.
        p.chamar("BeeRotaCarro", "destinos", new JSONObject().put("itens", new JSONArray()
            .put(new JSONObject().put("tipo", "salva").put("nome", "Oficina").put("lat", -23.6).put("lng", -46.7))
            .put(new JSONObject().put("tipo", "casa").put("nome", "Minha casa").put("lat", -23.5).put("lng", -46.6))
            .put(new JSONObject().put("tipo", "trabalho").put("nome", "Firma").put("lat", -23.4).put("lng", -46.5))
            .put(new JSONObject().put("tipo", "salva").put("nome", "Sem posição"))));
        Carro c = Carro.abrir();
        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Destinos"));
        assertEquals(Arrays.asList("Buscar um destino", "Casa", "Trabalho", "Mirante da Serra", "Oficina"),
            Carro.linhas(Carro.lista(c.template())));
    }

    @Test
    public void ajustesDoCarroEDoCelular() throws Exception {
        // The phone's mapa "escuro" and voz false show in the car as the "Escuro" label and an
        // unchecked toggle.
        p.chamar("BeeRotaCarro", "ajustes", new JSONObject().put("mapa", "escuro").put("voz", false));
        String ouvinte = p.ouvir("BeeRotaCarro", "ajuste");
        Carro c = Carro.abrir();
        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "(ícone)"));
        assertTrue(c.topo() instanceof AjustesCarScreen);
        Row mapa = Carro.linha(c.template(), "Mapa");
        assertEquals("Escuro", Carro.texto(mapa.getTexts().get(0)));
        Row voz = Carro.linha(c.template(), "Voz da navegação");
        assertFalse(voz.getToggle().isChecked());

        // Turning voz on sets CarroAjustes.voz, and tapping the Mapa row moves escuro to claro.
        // Each change reaches the phone as an "ajuste" event, in that order.
        voz.getToggle().getOnCheckedChangeDelegate().sendCheckedChange(true, Carro.FEITO);
        Carro.idle();
        assertTrue(CarroAjustes.voz);
        Carro.tocar(mapa);
        assertEquals("claro", CarroAjustes.mapa);
        p.idle();
        List<JSONObject> eventos = p.respostas(ouvinte);
        assertEquals("voz", eventos.get(0).getJSONObject("data").getString("campo"));
        assertTrue(eventos.get(0).getJSONObject("data").getBoolean("valor"));
        assertEquals("claro", eventos.get(1).getJSONObject("data").getString("valor"));
        // CarroAjustes holds static fields, so the defaults are sent back to keep later tests from
        // seeing these values.
        p.chamar("BeeRotaCarro", "ajustes", new JSONObject().put("mapa", "auto").put("voz", true));
    }

    @Test
    public void grupoRadarERoadCaptain() throws Exception {
        // All listeners are bound before the car opens so no event emitted during the session is
        // missed.
        String toque = p.ouvir("BeeRotaCarro", "grupoToque");
        String radar = p.ouvir("BeeRotaCarro", "radar");
        String rc = p.ouvir("BeeRotaCarro", "rcComando");
        String entendido = p.ouvir("BeeRotaCarro", "rcEntendido");
        String ir = p.ouvir("BeeRotaCarro", "grupoIr");
        Carro c = Carro.abrir();
        JSONObject grupo = new JSONObject().put("nome", "Serra Fina").put("pessoas", 4)
            .put("rc", new JSONArray().put(new JSONObject().put("id", "parar").put("rotulo", "Parar todos").put("grave", true)));
        // One update carries the group, a radar question and a group help notice, and the host
        // shows two alerts for them.
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", false).put("livre", true).put("grupo", grupo)
            .put("pergunta", new JSONObject().put("chave", "r1").put("tipo", "radar"))
            .put("grupoAviso", new JSONObject().put("texto", "Pneu furado no km 30").put("grave", true)
                .put("chave", "g1").put("tipo", "ajuda").put("quem", "Bia").put("id", "u7").put("lat", -22.9).put("lng", -45.5)));
        Carro.idle();

        // Os dois alertas do host: a pergunta do radar e a ajuda do grupo.
        assertEquals(2, c.alertas.mostrados.size());
        Alert pergunta = c.alertas.mostrados.get(0);
        assertEquals("O radar estava lá?", Carro.texto(pergunta.getTitle()));
        // The first action of the radar alert votes true, and the first action of the help alert
        // sends "grupoIr" with the sender's id "u7".
        Carro.tocar(pergunta.getActions().get(0));
        p.idle();
        assertTrue(p.respostas(radar).get(0).getJSONObject("data").getBoolean("voto"));
        Alert ajuda = c.alertas.mostrados.get(1);
        assertEquals("Bia precisa de ajuda", Carro.texto(ajuda.getTitle()));
        Carro.tocar(ajuda.getActions().get(0));
        p.idle();
        assertEquals("u7", p.respostas(ir).get(0).getJSONObject("data").getString("id"));

        NavigationTemplate t = (NavigationTemplate) c.template();
        // When a group is present, the idle strip gains "RC" and "Grupo".
        assertEquals(Arrays.asList("Buscar", "Destinos", "RC", "Grupo"), Carro.titulos(t.getActionStrip()));
        Carro.tocar(Carro.acao(t.getActionStrip(), "Grupo"));
        // The title joins nome and pessoas: "Serra Fina" and 4 give "Serra Fina · 4 pilotos".
        assertEquals("Serra Fina · 4 pilotos", Carro.texto(((androidx.car.app.model.ListTemplate) c.template()).getTitle()));
        // "Preciso de ajuda" asks for confirmation, and confirming returns to navigation, so Grupo
        // is opened again. "Abastecer" sends its event with no confirmation screen, which leaves
        // exactly "ajuda" then "abastecer".
        Carro.tocar(Carro.linha(c.template(), "Preciso de ajuda"));
        MessageTemplate confirma = (MessageTemplate) c.template();
        assertEquals("Avisar o grupo: Preciso de ajuda?", Carro.texto(confirma.getMessage()));
        Carro.tocar(confirma.getActions().get(0));
        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "Grupo"));
        Carro.tocar(Carro.linha(c.template(), "Abastecer"));
        p.idle();
        List<String> toques = new ArrayList<>();
        for (JSONObject o : p.respostas(toque)) toques.add(o.getJSONObject("data").getString("tipo"));
        assertEquals(Arrays.asList("ajuda", "abastecer"), toques);

        Carro.tocar(Carro.acao(((NavigationTemplate) c.template()).getActionStrip(), "RC"));
        // The RC entry marked grave is shown with a "⚠ " prefix, and tapping it sends "rcComando"
        // with its id.
        Carro.tocar(Carro.linha(c.template(), "⚠ Parar todos"));
        p.idle();
        assertEquals("parar", p.respostas(rc).get(0).getJSONObject("data").getString("id"));

        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", false).put("grupo", grupo)
            .put("rcComando", new JSONObject().put("chave", "k9").put("rotulo", "Reagrupar").put("quem", "Caio")));
        Carro.idle();
        assertTrue(c.topo() instanceof RcComandoCarScreen);
        MessageTemplate cmd = (MessageTemplate) c.template();
        assertEquals("REAGRUPAR", Carro.texto(cmd.getMessage()));
        Carro.tocar(cmd.getActions().get(0));
        p.idle();
        assertEquals("k9", p.respostas(entendido).get(0).getJSONObject("data").getString("chave"));
        assertTrue(c.topo() instanceof NavegacaoCarScreen);
    }

    @Test
    public void diagnosticoTrazAsLinhasDoCarro() throws Exception {
        Carro.abrir();
        // With a car session open, the diagnostics include the screen-created line and report
        // sessaoViva true.
        JSONObject r = p.chamar("BeeRotaCarro", "diagnostico", null).getJSONObject("data");
        assertTrue(r.getJSONArray("linhas").toString().contains("carro: tela do beeRota criada"));
        assertTrue(r.getJSONObject("resumo").getBoolean("sessaoViva"));
    }

    @Test
    public void regrasDoPedidoNavegarPara() {
        // In "geo", a q of lat,lng(name) gives a point and a name, and with no q the name is
        // SEM_NOME. "google.navigation" gives "Rua Augusta 10" from "Rua+Augusta++10&mode=d".
        // Coordinates 91,200, an http link and an action other than ACAO each give null.
        IntencaoNavegar.Pedido a = IntencaoNavegar.ler("geo:0,0?q=-23.5,-46.6(Bar)");
        assertTrue(a.temPonto);
        assertEquals("Bar", a.nome);
        assertEquals(-46.6, a.lng, 1e-9);
        IntencaoNavegar.Pedido b = IntencaoNavegar.ler("geo:-23.5,-46.6");
        assertEquals(IntencaoNavegar.SEM_NOME, b.nome);
        assertEquals("Rua Augusta 10", IntencaoNavegar.ler("google.navigation:q=Rua+Augusta++10&mode=d").texto);
        assertNull(IntencaoNavegar.ler("geo:0,0?q=91,200"));
        assertNull(IntencaoNavegar.ler("http://x"));
        assertNull(IntencaoNavegar.ler(IntencaoNavegar.ACAO + "x", "geo:1,1"));
    }

    @Test
    public void regrasDosDestinosNoCarro() {
        RegrasNoCarro.Destino perto = new RegrasNoCarro.Destino("busca", "Posto", "", -23.5, -46.6);
        // "Outro" is 0.0003° of latitude, about 33 m, from "Posto", so it counts as already
        // present. "pósto", differing only in accent and case and about 890 m off, also counts.
        // The same name 0.1° away, about 11 km, does not.
        RegrasNoCarro.Destino mesmo = new RegrasNoCarro.Destino("busca", "Outro", "", -23.5003, -46.6);
        RegrasNoCarro.Destino mesmoNome = new RegrasNoCarro.Destino("busca", "pósto", "", -23.508, -46.6);
        RegrasNoCarro.Destino longe = new RegrasNoCarro.Destino("busca", "Posto", "", -23.6, -46.6);
        List<RegrasNoCarro.Destino> lista = new ArrayList<>(Collections.singletonList(perto));
        assertTrue(RegrasNoCarro.jaTem(lista, mesmo));
        assertTrue(RegrasNoCarro.jaTem(lista, mesmoNome));
        assertFalse(RegrasNoCarro.jaTem(lista, longe));
        // Merging [perto] with [mesmo, longe] under a limit of 8 keeps 2, because mesmo is dropped
        // as a repeat of perto.
        assertEquals(2, RegrasNoCarro.resultados(Arrays.asList(lista, Arrays.asList(mesmo, longe)), 8).size());
        // distancia(437) gives "440 m".
        assertEquals("440 m", RegrasNoCarro.distancia(437));
        // Start 1,2 plus target 3,4 become two points with six decimals. Heading -90 is written as
        // 270, and the third value 5 does not appear.
        assertEquals("{\"pontos\":[{\"lat\":1.000000,\"lng\":2.000000},{\"lat\":3.000000,\"lng\":4.000000}],\"rumo\":270}",
            RegrasNoCarro.corpoDoCaminho(1, 2, true, -90, new double[] {3, 4, 5}));
        // chegou holds at 30 and not at 31.
        assertTrue(RegrasNoCarro.chegou(30));
        assertFalse(RegrasNoCarro.chegou(31));
        assertTrue(RegrasNoCarro.ignorarEstadoDoApp(true, false));
        RegrasNoCarro.Destino casa = new RegrasNoCarro.Destino("casa", "Casa", "", -23.5, -46.6);
        // A destination of type "casa" is not added to the recents list, which stays empty.
        assertEquals(0, RegrasNoCarro.lembrar(new ArrayList<>(), casa, 8).size());
    }
}
