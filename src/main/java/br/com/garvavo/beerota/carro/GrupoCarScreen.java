/*
 * Car screen that lists the group alerts in TOQUES. Tapping one passes its type to
 * CarroEstado.aoGrupoToque and pops the screen. Alerts marked "grave" first set confirmando and
 * call invalidate, so the next onGetTemplate shows a confirm-or-cancel message instead of the
 * list. Cancel clears confirmando and rebuilds the list.
 */
package br.com.garvavo.beerota.carro;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.function.Consumer;

public class GrupoCarScreen extends Screen {

    /**
     * Each row holds the type sent to the listener, the label shown, and "grave" when the alert
     * needs confirmation.
     */
    static final String[][] TOQUES = {
        {"parar", "Preciso parar", ""},
        {"abastecer", "Abastecer", ""},
        {"problema", "Estou com problema", "grave"},
        {"ajuda", "Preciso de ajuda", "grave"},
        {"sigam", "Sigam-me", ""},
        {"cuidado", "Cuidado na pista", ""},
    };

    /**
     * Null shows the list. Holding a type shows the confirmation for that type.
     */
    private String confirmando = null;

    public GrupoCarScreen(CarContext ctx) {
        super(ctx);
    }

    private void mandar(String tipo) {
        // Reads the listener once into a local, so the null check and the call use the same value.
        Consumer<String> aoGrupoToque = CarroEstado.aoGrupoToque;
        if (aoGrupoToque != null) aoGrupoToque.accept(tipo);
        // Pops the screen even when no listener is set.
        getScreenManager().pop();
    }

    @Override
    public Template onGetTemplate() {
        CarroEstado.Dados d = CarroEstado.atual();

        if (confirmando != null) {
            String tipo = confirmando;
            String nome = tipo;
            // If the type is not in TOQUES, the raw type is used as the label.
            for (String[] t : TOQUES) if (t[0].equals(tipo)) nome = t[1];
            return new MessageTemplate.Builder("Avisar o grupo: " + nome + "?")
                    .setTitle("Rolê em grupo")
                    .setHeaderAction(Action.BACK)
                    .addAction(new Action.Builder()
                            .setTitle("Avisar")
                            .setOnClickListener(() -> mandar(tipo))
                            .build())
                    .addAction(new Action.Builder()
                            .setTitle("Cancelar")
                            .setOnClickListener(() -> { confirmando = null; invalidate(); })
                            .build())
                    .build();
        }

        ItemList.Builder lista = new ItemList.Builder();
        for (String[] t : TOQUES) {
            String tipo = t[0];
            boolean grave = "grave".equals(t[2]);
            // The user's currently active alert gets the "Ligado:" prefix. Tapping it sends the
            // alert again without confirmation, even when it is grave.
            boolean meu = tipo.equals(d.grupoMeu);
            String titulo = meu ? "Ligado: " + t[1] : t[1];
            lista.addItem(new Row.Builder()
                    .setTitle(titulo)
                    .setOnClickListener(() -> {
                        if (grave && !meu) {
                            confirmando = tipo;
                            invalidate();
                        } else {
                            mandar(tipo);
                        }
                    })
                    .build());
        }
        String titulo;
        if (!d.grupoNome.isEmpty()) {
            // The pilot count is added to the title only when it is above one.
            titulo = d.grupoPessoas > 1
                    ? d.grupoNome + " · " + d.grupoPessoas + " pilotos"
                    : d.grupoNome;
        } else {
            titulo = "Rolê em grupo";
        }
        return new ListTemplate.Builder()
                .setTitle(titulo)
                .setHeaderAction(Action.BACK)
                .setSingleList(lista.build())
                .build();
    }
}
