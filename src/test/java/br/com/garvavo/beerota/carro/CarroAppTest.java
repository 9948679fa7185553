/*
 * Drives one whole navigation cycle across the phone and the car. "encerrar" clears any route, the
 * car opens into NavegacaoCarScreen with its idle actions, and an active "atualizar" switches to
 * the route view and starts navigation. Pressing Sair in the car emits a "sair" event to the phone
 * listener. A final "encerrar" ends navigation and brings back the idle action strip.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.navigation.model.NavigationTemplate;

import br.com.garvavo.beerota.Ponte;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CarroAppTest {

    @Test
    public void aSessaoAbreNaNavegacaoComEsemRota() throws Exception {
        Ponte p = Ponte.abrir();
        // Ending any route first makes the session open in the state without a route.
        p.chamar("BeeRotaCarro", "encerrar", null);
        Carro c = Carro.abrir();
        assertTrue(c.topo() instanceof NavegacaoCarScreen);
        NavigationTemplate t = (NavigationTemplate) c.template();
        assertEquals(Arrays.asList("Buscar", "Destinos", "(ícone)"), Carro.titulos(t.getActionStrip()));
        // "conexao" reports conectado true once a car session is open.
        assertTrue(p.chamar("BeeRotaCarro", "conexao", null).getJSONObject("data").getBoolean("conectado"));

        // O celular manda uma rota ativa.
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", true).put("ateManobra", 437)
            .put("rua", "Av. Paulista").put("tipo", "turn").put("mod", "right")
            .put("restanteM", 12600).put("restanteS", 1500));
        Carro.idle();
        t = (NavigationTemplate) c.template();
        assertEquals(Arrays.asList("(ícone)", "Sair"), Carro.titulos(t.getActionStrip()));
        // The 12600 m sent as restanteM reaches the template as a display distance of 13.0.
        assertEquals(13.0, t.getDestinationTravelEstimate().getRemainingDistance().getDisplayDistance(), 0);
        // The first active update starts navigation exactly once with the host, and its rua
        // becomes the cue of the first step in the most recent trip sent.
        assertEquals(1, c.navegacao().getNavigationStartedCount());
        assertEquals("Av. Paulista", Carro.texto(c.navegacao().getTripsSent()
            .get(c.navegacao().getTripsSent().size() - 1).getSteps().get(0).getCue()));

        p.chamar("BeeRotaCarro", "tema", new JSONObject().put("claro", true));
        assertTrue(CarroEstado.temaClaro());
        // Sair no carro avisa o app.
        String ouvinte = p.ouvir("BeeRotaCarro", "sair");
        // This uses the template captured before "tema"; its Sair action still delivers the click
        // to the live screen.
        Carro.tocar(Carro.acao(t.getActionStrip(), "Sair"));
        p.idle();
        assertEquals(1, p.respostas(ouvinte).size());
        p.chamar("BeeRotaCarro", "encerrar", null);
        Carro.idle();
        // After "encerrar", the host sees navigation ended once, and the strip goes back to the
        // idle actions.
        assertEquals(1, c.navegacao().getNavigationEndedCount());
        assertEquals(Arrays.asList("Buscar", "Destinos", "(ícone)"),
            Carro.titulos(((NavigationTemplate) c.template()).getActionStrip()));
    }
}
