/*
 * Builds the car settings list: a map row that cycles through three modes on each tap, and switch
 * rows for voice, radar, speed bumps, relief, alert sounds and traffic. Each change goes through
 * CarroAjustes.pedir under its setting key and then invalidate, so the host asks for a new
 * template and every row is rebuilt from the current CarroAjustes values.
 */
package br.com.garvavo.beerota.carro;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;

public class AjustesCarScreen extends Screen {

	public AjustesCarScreen(CarContext carContext) {
		super(carContext);
	}

	/**
	 * Any value other than "escuro" or "claro", null included, is shown as the automatic mode.
	 */
	private static String nomeDoMapa(String valor) {
		if ("escuro".equals(valor)) return "Escuro";
		if ("claro".equals(valor)) return "Claro (reflete menos no sol forte)";
		return "Automático (claro de dia, escuro de noite)";
	}

	/** Linha com chave que liga e desliga o ajuste na hora. */
	private Row chave(String nome, String aceso, String apagado, boolean valor, String ajuste) {
		// The toggle hands its new checked state to pedir under the given key, and invalidate
		// makes the screen rebuild so the subtitle matches the value read on the next pass.
		return new Row.Builder().setTitle(nome).addText(valor ? aceso : apagado).setToggle(new Toggle.Builder((mudou) -> {
			CarroAjustes.pedir(getCarContext(), ajuste, mudou);
			invalidate();
		}).setChecked(valor).build()).build();
	}

	@Override
	public Template onGetTemplate() {
		ItemList.Builder lista = new ItemList.Builder();

		lista.addItem(new Row.Builder().setTitle("Mapa").addText(nomeDoMapa(CarroAjustes.mapa)).setOnClickListener(() -> {
			String agora = CarroAjustes.mapa;
			// Each tap moves auto to escuro, escuro to claro and claro back to auto; an unknown
			// value also goes to auto.
			String depois = "auto".equals(agora) ? "escuro" : "escuro".equals(agora) ? "claro" : "auto";
			CarroAjustes.pedir(getCarContext(), "mapa", depois);
			invalidate();
		}).build());

		lista.addItem(chave("Voz da navegação", "Ligada", "Desligada", CarroAjustes.voz, "voz"));
		lista.addItem(chave("Avisos de radar", "Ligados", "Desligados", CarroAjustes.radar, "radar"));
		lista.addItem(chave("Quebra-molas", "No mapa e na voz", "Desligados", CarroAjustes.lombadas, "lombadas"));
		// Relief and traffic are read through methods that take the context, while the other
		// switches read plain fields.
		lista.addItem(chave("Relevo", "Serras em sombra e névoa do tempo", "Desligado", CarroAjustes.relevo(getCarContext()), "relevo"));
		lista.addItem(chave("Sons de alerta", "Trovão da tempestade e bipe da Defesa Civil", "Desligados (o aviso chega com o som padrão)", CarroAjustes.sons, "sons"));
		lista.addItem(chave("Trânsito no mapa", "Ligado", "Desligado", CarroAjustes.transito(getCarContext()), "transito"));

		return new ListTemplate.Builder().setTitle("Ajustes").setHeaderAction(Action.BACK).setSingleList(lista.build()).build();
	}
}
