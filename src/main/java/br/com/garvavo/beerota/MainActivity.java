package br.com.garvavo.beerota;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import br.com.garvavo.beerota.carro.CarroPlugin;
import br.com.garvavo.beerota.carro.ClusterDireto;
import br.com.garvavo.beerota.chaveiro.ChaveiroPlugin;
import br.com.garvavo.beerota.miolo.Miolo;
import br.com.garvavo.beerota.tripper.TripperPlugin;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Must equal LembreteCercas.CANAL_AVISOS. Both sides create the same channel.
     */
    static final String CANAL_AVISOS = "beerota_avisos";

    /**
     * Canais dos alertas críticos — 3 canais separados = o usuário
     * liga/desliga cada um nos Ajustes do Android.
     *   {id, nome, descrição do canal, arquivo de som em res/raw (sem ext.)}
     */
    static final String[][] CANAIS_ALERTAS = {
        {"alertas_defesa_civil",  "Alertas da Defesa Civil",
            "Alertas oficiais para a sua região",                "alerta_defesa_civil"},
        {"alertas_tempestade",    "Tempestade chegando",
            "Tempestade perto de você ou na sua rota",           "alerta_tempestade"},
        {"alertas_chuva",         "Chuva forte chegando",
            "Chuva forte perto de você ou na sua rota",          "alerta_chuva_forte"},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Miolo.aoAbrir(this);
        // Plugins do próprio projeto são registrados manualmente.
        registerPlugin(AtualizadorDireto.class);
        registerPlugin(LembretePerto.class);
        registerPlugin(CarroPlugin.class);
        registerPlugin(TripperPlugin.class);
        registerPlugin(ChaveiroPlugin.class);
        // Integridade do Google Play: o atestado que prova que o app é
        // o legítimo.
        registerPlugin(IntegridadePlugin.class);
        // super.onCreate builds the Capacitor bridge, so every registerPlugin above must stay
        // before it.
        super.onCreate(savedInstanceState);
        // Runs on each launch. Channels that already exist are skipped.
        criarCanalDeAvisos();
        // A web ocupa a tela inteira e recebe as medidas da zona segura.
        pontaAPonta();
        // O painel do carro, quando ele expõe uma segunda tela pública.
        ClusterDireto.ligar(this);
    }

    @Override
    public void onDestroy() {
        ClusterDireto.desligar();
        super.onDestroy();
    }

    /** Cria os canais dos avisos do beeRota e dos alertas críticos. */
    private void criarCanalDeAvisos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Sound name "beerota_aviso" matches the one LembreteCercas uses for this channel.
            criarCanal(nm, CANAL_AVISOS, "Avisos do beeRota",
                "Novidades, convites e respostas da equipe", "beerota_aviso");

            // Alertas críticos — 3 canais separados.
            for (String[] a : CANAIS_ALERTAS) {
                // Column order is id, name, description and res/raw sound name without extension.
                criarCanal(nm, a[0], a[1], a[2], a[3]);
            }
        } catch (Exception ignore) {}
    }

    private void criarCanal(NotificationManager nm, String id, String nome,
                            String desc, String som) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is not recreated, so new values here do not reach it.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, nome,
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(desc);
        // Som próprio do canal, em res/raw.
        ch.setSound(
            Uri.parse("android.resource://" + getPackageName() + "/raw/" + som),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    private void pontaAPonta() {
        try {
            // Conteúdo desenha POR BAIXO das barras do sistema (a web preenche a
            // tela inteira) — o CSS respeita a zona segura pela variável.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // Ícones claros nas barras do sistema.
            WindowInsetsControllerCompat wic =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            // false means light icons, for a dark bar background.
            wic.setAppearanceLightStatusBars(false);
            wic.setAppearanceLightNavigationBars(false);

            // Os insets chegam à raiz do app; empurramos para dentro da web como
            // --br-inset-top/-bottom em px CSS.
            WebView web = getBridge() != null ? getBridge().getWebView() : null;
            // Without the bridge WebView the listener still attaches to the decor view, but
            // nothing is sent to the page.
            View raiz = web != null ? web : getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(raiz, (v, wi) -> {
                // The union with the cutout makes a notch count toward the top inset.
                Insets b = wi.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
                // Device pixels become CSS pixels. For example, 96 px at density 3 gives 32px.
                // %.0f rounds to whole pixels.
                float dens = getResources().getDisplayMetrics().density;
                if (dens <= 0) dens = 1f;
                String js = String.format(Locale.US,
                    "document.documentElement.style.setProperty('--br-inset-top','%.0fpx');" +
                    "document.documentElement.style.setProperty('--br-inset-bottom','%.0fpx');",
                    b.top / dens, b.bottom / dens);
                if (web != null) {
                    web.evaluateJavascript(js, null);
                }
                // The insets are returned unconsumed, so other views still receive them.
                return wi;
            });
            // Asks for a pass now, so the page gets its values without waiting for the next inset
            // change.
            ViewCompat.requestApplyInsets(raiz);
        } catch (Exception ignore) {}
    }
}
