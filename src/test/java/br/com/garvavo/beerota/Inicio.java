package br.com.garvavo.beerota;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import br.com.garvavo.beerota.carro.BeeRotaCarService;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;
import br.com.garvavo.beerota.widget.WidgetBeeRota;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * O início do app aqui, onde o Robolectric é o host: abre a MainActivity pelo manifesto e mostra
 * o que subiu, põe o widget na tela inicial e abre o app do carro num host do Android Auto. Roda com: mvn -q test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Ponte p = Ponte.abrir();
        System.out.println("beeRota aberto: " + p.activity.getComponentName().flattenToShortString());
        System.out.println("página servida: "
            + ((ShadowWebView) shadowOf(p.webView())).getLastLoadedUrl()
            + " (WebView " + p.webView().getClass().getSimpleName() + ")");
        StringBuilder plugins = new StringBuilder();
        for (String nome : new String[] {"AtualizadorDireto", "LembretePerto", "BeeRotaCarro",
                "BeeRotaTripper", "BeeRotaChaveiro", "BeeRotaIntegridade", "App"}) {
            if (p.activity.getBridge().getPlugin(nome) != null) plugins.append(' ').append(nome);
        }
        System.out.println("plugins:" + plugins);
        for (NotificationChannel c : p.activity.getSystemService(NotificationManager.class)
                .getNotificationChannels()) {
            System.out.println("canal " + c.getId() + ": " + c.getName() + " (som " + c.getSound() + ")");
        }

        // O widget na tela inicial, com a conta que a web entrega (servidor: o stand-in).
        AppWidgetManager widgets = AppWidgetManager.getInstance(p.activity);
        shadowOf(widgets).bindAppWidgetId(1, new ComponentName(p.activity, WidgetBeeRota.class));
        try (ServidorBeeRota servidor = new ServidorBeeRota(0)) {
            ServidorBeeRota.confiar();
            p.chamar("BeeRotaCarro", "widget", new JSONObject().put("token", "tok-ana")
                .put("api", servidor.base()).put("lat", -23.55).put("lng", -46.63));
            for (int i = 0; i < 200 && !texto(widgets, R.id.widget_nota).equals("Bom pra rodar"); i++) {
                p.idle();
                Thread.sleep(20);
            }
        }
        System.out.println("widget: " + texto(widgets, R.id.widget_icone) + " " + texto(widgets, R.id.widget_temp)
            + " | " + texto(widgets, R.id.widget_nota) + " | " + texto(widgets, R.id.widget_aviso)
            + " | " + texto(widgets, R.id.widget_pontos) + " pontos, " + texto(widgets, R.id.widget_posicao)
            + " | [" + texto(widgets, R.id.widget_botao) + "]");

        // O app do carro: a sessão do BeeRotaCarService num host do Android Auto de testes.
        TestCarContext carro = TestCarContext.createCarContext(p.activity);
        BeeRotaCarService servico = Robolectric.setupService(BeeRotaCarService.class);
        servico.createHostValidator();
        new SessionController(servico.onCreateSession(), carro, new Intent()).moveToState(Lifecycle.State.RESUMED);
        carro.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
        p.idle();
        Screen raiz = carro.getCarService(TestScreenManager.class).getTop();
        Template t = raiz.onGetTemplate();
        StringBuilder acoes = new StringBuilder();
        for (Action a : ((NavigationTemplate) t).getActionStrip().getActions())
            acoes.append(" [").append(a.getTitle() == null ? "engrenagem" : a.getTitle()).append(']');
        System.out.println("carro: " + raiz.getClass().getSimpleName() + " com "
            + t.getClass().getSimpleName() + ":" + acoes);
    }

    private static String texto(AppWidgetManager widgets, int id) {
        android.view.View v = shadowOf(widgets).getViewFor(1);
        return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
    }
}
