package br.com.garvavo.beerota;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * O início do app aqui, onde o Robolectric é o host: abre a MainActivity pelo manifesto e mostra
 * o que subiu. Roda com: mvn -q test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() {
        Ponte p = Ponte.abrir();
        System.out.println("beeRota aberto: " + p.activity.getComponentName().flattenToShortString());
        System.out.println("página servida: "
            + ((ShadowWebView) shadowOf(p.webView())).getLastLoadedUrl()
            + " (WebView " + p.webView().getClass().getSimpleName() + ")");
        StringBuilder plugins = new StringBuilder();
        for (String nome : new String[] {"AtualizadorDireto", "LembretePerto", "BeeRotaCarro",
                "BeeRotaTripper", "BeeRotaChaveiro", "BeeRotaIntegridade"}) {
            if (p.activity.getBridge().getPlugin(nome) != null) plugins.append(' ').append(nome);
        }
        System.out.println("plugins:" + plugins);
        for (NotificationChannel c : p.activity.getSystemService(NotificationManager.class)
                .getNotificationChannels()) {
            System.out.println("canal " + c.getId() + ": " + c.getName() + " (som " + c.getSound() + ")");
        }
    }
}
