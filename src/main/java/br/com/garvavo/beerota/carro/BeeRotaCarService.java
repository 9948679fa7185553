package br.com.garvavo.beerota.carro;

import androidx.car.app.CarAppService;
import androidx.car.app.R;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * Serviço do Android Auto: valida o host e cria a sessão do carro.
 */
public class BeeRotaCarService extends CarAppService {

	@Override
	public HostValidator createHostValidator() {
		// Only hosts listed in the car library's hosts_allowlist_sample array pass validation.
		return new HostValidator.Builder(getApplicationContext()).addAllowedHosts(R.array.hosts_allowlist_sample).build();
	}

	@Override
	public Session onCreateSession() {
		return new BeeRotaCarSession();
	}
}
