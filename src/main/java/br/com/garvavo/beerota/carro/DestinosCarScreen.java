package br.com.garvavo.beerota.carro;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import br.com.garvavo.beerota.R;

// Os destinos guardados, em lista na tela do carro. Tocar num destino inicia a
// navegação até ele.
public class DestinosCarScreen extends Screen {
    public DestinosCarScreen(CarContext ctx) { super(ctx); }

    @Override
    public Template onGetTemplate() {
        // Here the header shows Back. Other screens reuse lista with their own header action.
        return lista(this, Action.BACK);
    }

    // Monta a lista para qualquer tela, com a ação de cabeçalho que ela pedir.
    static Template lista(Screen self, Action cabeçalho) {
        CarContext ctx = self.getCarContext();
        CarroEstado.Dados d = CarroEstado.atual();
        ItemList.Builder itens = new ItemList.Builder();
        // A busca fica sempre no topo da lista.
        itens.addItem(new Row.Builder()
            .setTitle("Buscar um destino")
            .addText("Lugar, endereço ou cidade")
            .setImage(icone(ctx, R.drawable.ic_buscar))
            .setOnClickListener(() -> self.getScreenManager().push(new BuscaCarScreen(ctx)))
            .build());
        // Each row's listener keeps its own destination, so a tap always opens the one shown.
        for (RegrasNoCarro.Destino dst : DestinosDoCarro.lista(ctx)) {
            Row.Builder row = new Row.Builder()
                .setTitle(nome(dst))
                .setImage(icone(ctx, R.drawable.ic_destinos))
                .setOnClickListener(() -> {
                    // Navigation starts first. Then the stack returns to the root so this list
                    // does not stay open under it.
                    NavegacaoNoCarro.escolher(ctx, dst);
                    self.getScreenManager().popToRoot();
                });
            // The detail depends on the current position and may come back empty. In that case the
            // row has only a title.
            String det = RegrasNoCarro.detalhe(dst, d.temPos, d.lat, d.lng);
            if (!det.isEmpty()) row.addText(det);
            itens.addItem(row.build());
        }
        return new ListTemplate.Builder()
            .setTitle("Destinos")
            .setHeaderAction(cabeçalho)
            .setSingleList(itens.build())
            .build();
    }

    private static String nome(RegrasNoCarro.Destino d) {
        // Home and work always show fixed titles, whatever name they were saved with.
        if ("casa".equals(d.tipo)) return "Casa";
        if ("trabalho".equals(d.tipo)) return "Trabalho";
        return d.nome;
    }

    // Um ícone do carro a partir de um recurso desenhável.
    static CarIcon icone(CarContext ctx, int desenho) {
        return new CarIcon.Builder(IconCompat.createWithResource(ctx, desenho)).build();
    }
}
