/*
 * Shows a car list of road-captain commands taken from the current car state, one tappable row per
 * non-empty id, with serious ones prefixed by a warning sign. A tap hands the command id to the
 * shared callback on the car state, shows a short toast and closes this screen. The screen keeps
 * no state of its own, so each template rebuild reads the car state again.
 */
package br.com.garvavo.beerota.carro;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.function.Consumer;

/**
 * Tela do modo RC no carro: lista os comandos que podem ser enviados aos
 * road captains; os graves aparecem com um aviso.
 */
public class RcCarScreen extends Screen {

    public RcCarScreen(CarContext ctx) { super(ctx); }

    @Override
    public Template onGetTemplate() {
        CarroEstado.Dados d = CarroEstado.atual();
        ItemList.Builder itens = new ItemList.Builder();
        int listados = 0;
        // rcIds, rcRotulos and rcGraves are read with the same index, so entry i in each array
        // describes one command.
        for (int i = 0; i < d.rcIds.length; i++) {
            String id = d.rcIds[i], nome = d.rcRotulos[i];
            // Empty ids are skipped and not counted, so an array holding only empty ids still ends
            // with the no-items message.
            if (id.isEmpty()) continue;
            listados++;
            itens.addItem(new Row.Builder()
                    .setTitle(d.rcGraves[i] ? "⚠ " + nome : nome)
                    .setOnClickListener(() -> {
                        // The callback is read once into a local, so the null check and the call
                        // see the same value; with no callback the toast and pop still happen.
                        Consumer<String> aoRcComando = CarroEstado.aoRcComando;
                        if (aoRcComando != null) aoRcComando.accept(id);
                        CarToast.makeText(getCarContext(),
                                "Enviado aos road captains: " + nome, CarToast.LENGTH_SHORT).show();
                        getScreenManager().pop();
                    }).build());
        }
        // Only set when no row was added, such as with empty arrays.
        if (listados == 0)
            itens.setNoItemsMessage("Você não é road captain neste rolê.");

        return new ListTemplate.Builder()
                .setTitle("Modo RC")
                .setHeaderAction(Action.BACK)
                .setSingleList(itens.build())
                .build();
    }
}
