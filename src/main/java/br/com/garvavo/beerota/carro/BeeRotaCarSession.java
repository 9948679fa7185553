/*
 * Makes the navigation screen the car root and handles "Navegar para" intents. A request with a
 * coordinate starts the route on that point, and a text-only request opens the search screen with
 * that text. Both the first intent and later ones go through pedido, which ignores other actions
 * and logs which kind of destination arrived.
 */
package br.com.garvavo.beerota.carro;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;

/**
 * Sessão do carro: abre a navegação e atende os pedidos "Navegar para".
 */
public class BeeRotaCarSession extends Session {

	private final Handler principal = new Handler(Looper.getMainLooper());

	@Override
	public Screen onCreateScreen(Intent intent) {
		NavegacaoCarScreen raiz = new NavegacaoCarScreen(getCarContext());
		IntencaoNavegar.Pedido pedido = pedido(intent);
		if (pedido == null) return raiz;
		if (pedido.temPonto) {
			// Navega só depois que a tela raiz for entregue.
			principal.post(() -> irAte(pedido));
			return raiz;
		}
		// The root is pushed first and the search screen is returned on top of it, so Back from
		// the search lands on navigation.
		getCarContext().getCarService(ScreenManager.class).push(raiz);
		return new BuscaCarScreen(getCarContext(), pedido.texto);
	}

	/** Com a sessão já aberta: volta à raiz e atende o pedido. */
	@Override
	public void onNewIntent(Intent intent) {
		IntencaoNavegar.Pedido pedido = pedido(intent);
		if (pedido == null) return;
		ScreenManager telas = getCarContext().getCarService(ScreenManager.class);
		// Screens the driver had open are cleared before the new request is handled.
		telas.popToRoot();
		if (pedido.temPonto) irAte(pedido);
		else telas.push(new BuscaCarScreen(getCarContext(), pedido.texto));
	}

	/**
	 * Returns null when the intent is missing, has another action, or IntencaoNavegar finds no
	 * usable destination.
	 */
	private static IntencaoNavegar.Pedido pedido(Intent intent) {
		if (intent == null || !IntencaoNavegar.ACAO.equals(intent.getAction())) return null;
		IntencaoNavegar.Pedido pedido = IntencaoNavegar.ler(intent.getDataString());
		CarroDiag.registrar("carro: pedido \"Navegar para\" (" + (pedido == null
				? "sem destino que dê para usar"
				: pedido.temPonto ? "coordenada" : "texto") + ")");
		return pedido;
	}

	private void irAte(IntencaoNavegar.Pedido pedido) {
		NavegacaoNoCarro.escolher(getCarContext(),
				new RegrasNoCarro.Destino("busca", pedido.nome, "", pedido.lat, pedido.lng));
	}
}
