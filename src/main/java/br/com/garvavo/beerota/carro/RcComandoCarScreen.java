/*
 * Shows one incoming road-captain command as a message with the upper-cased label, the sender in
 * the title and a single "Entendido" action, red for serious commands. Tapping it reports the
 * command key to the shared callback on the car state, runs the optional close hook, then pops
 * this screen. Callback, hook and pop always run in that order.
 */
package br.com.garvavo.beerota.carro;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * O alerta RC que chega dentro do carro: mostra o comando e quem o enviou,
 * com um toque só pra "Entendido" (em vermelho quando é grave).
 */
public class RcComandoCarScreen extends Screen {

    private final String chave;
    private final String rotulo;
    private final String quem;
    private final boolean grave;
    /**
     * Optional; null means no extra work when the alert is closed.
     */
    private final Runnable aoFechar;

    public RcComandoCarScreen(CarContext ctx, String chave, String rotulo,
                              String quem, boolean grave, Runnable aoFechar) {
        super(ctx);
        this.chave = chave;
        this.rotulo = rotulo;
        this.quem = quem;
        this.grave = grave;
        this.aoFechar = aoFechar;
    }

    @Override
    public Template onGetTemplate() {
        Action entendido = new Action.Builder()
                .setTitle("Entendido")
                .setBackgroundColor(grave ? CarColor.RED : CarColor.PRIMARY)
                .setOnClickListener(() -> {
                    // Copied into a local so a concurrent change to the static field cannot pass
                    // the null check and then be null at the call.
                    Consumer<String> aoRcEntendido = CarroEstado.aoRcEntendido;
                    if (aoRcEntendido != null) {
                        aoRcEntendido.accept(chave);
                    }
                    if (aoFechar != null) aoFechar.run();
                    getScreenManager().pop();
                }).build();
        // Locale.ROOT keeps upper-casing independent of the device language; an empty sender falls
        // back to the title "Road captain: comando".
        return new MessageTemplate.Builder(rotulo.toUpperCase(Locale.ROOT))
                .setTitle("Road captain: " + (quem.isEmpty() ? "comando" : quem))
                .addAction(entendido)
                .build();
    }
}
