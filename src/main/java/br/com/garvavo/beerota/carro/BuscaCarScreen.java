/*
 * Search text is debounced on the main handler, and once it has at least three non-blank
 * characters it runs on a background thread through BuscaNoCarro. pedido is a counter, so only the
 * latest search's results are applied. While a search runs the template shows a waiting message,
 * and with no results it lists the saved destinations from DestinosDoCarro. Tapping a row starts
 * navigation through NavegacaoNoCarro.escolher and pops back to the root.
 */
package br.com.garvavo.beerota.carro;

import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela de busca de destinos no Android Auto. Sem texto de busca, mostra os destinos salvos.
 */
public class BuscaCarScreen extends Screen {

	private final Handler principal = new Handler(Looper.getMainLooper());
	/**
	 * Keeping one Runnable instance lets removeCallbacks cancel a search that is still pending.
	 */
	private final Runnable buscarAgora = this::buscar;
	private String texto = "";
	private List<RegrasNoCarro.Destino> achados;
	private boolean buscando;
	/**
	 * Bumped when a search starts and on each short-text reset; each search keeps the value it
	 * started with, and its results are dropped once the counter has moved on.
	 */
	private int pedido;
	/** Veio de um pedido "Navegar para": com um único resultado, a rota já parte. */
	private boolean irSeUmSo;

	public BuscaCarScreen(CarContext carContext) {
		super(carContext);
	}

	public BuscaCarScreen(CarContext carContext, String texto) {
		super(carContext);
		this.irSeUmSo = true;
		// Even with no delay the search is posted to the handler, so it runs after construction
		// ends.
		agendar(texto, 0);
	}

	private void agendar(String novoTexto, long atraso) {
		texto = novoTexto == null ? "" : novoTexto;
		principal.removeCallbacks(buscarAgora);
		// Text like " ab " cancels any pending search, bumps pedido so a running one is discarded,
		// and returns to the saved list, redrawing only if something visible changed.
		if (texto.trim().length() < 3) {
			pedido++;
			boolean mudou = achados != null || buscando;
			achados = null;
			buscando = false;
			if (mudou) invalidate();
			return;
		}
		principal.postDelayed(buscarAgora, atraso);
	}

	private void buscar() {
		final int deste = ++pedido;
		final String alvo = texto;
		buscando = true;
		invalidate();
		// The position snapshot is taken on the main thread before the background work starts.
		final CarroEstado.Dados momento = CarroEstado.atual();
		new Thread(() -> {
			List<RegrasNoCarro.Destino> resultado;
			try {
				resultado = BuscaNoCarro.buscar(getCarContext(), alvo, momento.temPos, momento.lat, momento.lng);
			} catch (Exception e) {
				// A failed search shows as an empty result, which leads to the "nothing found"
				// message.
				resultado = new ArrayList<>();
			}
			final List<RegrasNoCarro.Destino> fim = resultado;
			principal.post(() -> {
				// If search 5 is still running when the driver types more and search 6 starts,
				// search 5's results arrive with deste 5, not 6, and are ignored.
				if (deste != pedido) return;
				this.achados = fim;
				buscando = false;
				// Only the first result of a "Navegar para" request can start the route on its
				// own, and only when it has exactly one match; otherwise the list is shown.
				if (irSeUmSo) {
					irSeUmSo = false;
					if (fim.size() == 1) {
						NavegacaoNoCarro.escolher(getCarContext(), fim.get(0));
						getScreenManager().popToRoot();
						return;
					}
				}
				invalidate();
			});
		}, "beerota-busca-carro").start();
	}

	@Override
	public Template onGetTemplate() {
		SearchTemplate.Builder modelo = new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
			@Override
			public void onSearchTextChanged(String novo) {
				// Repeats of the same text are skipped so a running search is not restarted and
				// shown results are not thrown away.
				if (novo.equals(texto) && (buscando || achados != null)) return;
				irSeUmSo = false;
				// Typing waits 600 ms before searching, while submitting searches at once.
				agendar(novo, 600);
			}

			@Override
			public void onSearchSubmitted(String novo) {
				irSeUmSo = false;
				agendar(novo, 0);
			}
		}).setHeaderAction(Action.BACK).setSearchHint("Para onde?").setInitialSearchText(texto).setShowKeyboardByDefault(achados == null);

		if (buscando) {
			// A 40-character query shows its first 30 characters plus an ellipsis.
			String alvo = texto.length() > 30 ? texto.substring(0, 30) + "…" : texto;
			return modelo.setItemList(new ItemList.Builder().setNoItemsMessage("Buscando " + alvo).build()).build();
		}

		CarroEstado.Dados momento = CarroEstado.atual();
		ItemList.Builder lista = new ItemList.Builder();
		List<RegrasNoCarro.Destino> mostrar = achados == null ? DestinosDoCarro.lista(getCarContext()) : achados;
		for (RegrasNoCarro.Destino destino : mostrar) {
			// A destination of type "casa" is always titled "Casa", whatever its name.
			Row.Builder linha = new Row.Builder().setTitle("casa".equals(destino.tipo) ? "Casa" : destino.nome)
					.setOnClickListener(() -> {
						NavegacaoNoCarro.escolher(getCarContext(), destino);
						getScreenManager().popToRoot();
					});
			String detalhe = RegrasNoCarro.detalhe(destino, momento.temPos, momento.lat, momento.lng);
			if (!detalhe.isEmpty()) linha.addText(detalhe);
			lista.addItem(linha.build());
		}
		if (mostrar.isEmpty()) {
			// An empty search result and an empty saved list with no query get different messages.
			lista.setNoItemsMessage(achados != null ? "Nada encontrado. Tente com o nome da cidade." : "Diga ou digite o nome do lugar");
		}
		return modelo.setItemList(lista.build()).build();
	}
}
