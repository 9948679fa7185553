/*
 * Sends HTTP requests to the route server for the car screens and returns the body of a 200 reply
 * as text. The base URL, app key and token come from the "conta" JSON saved in the
 * "beerota_widget" preferences, and each falls back to a built-in default. A token kept by
 * NavGratisNoCarro takes priority over the saved one. Any other status throws Erro with the status
 * and the JSON "code" field of the reply, and when deTeste is set and answers, no connection is
 * opened.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ApiDoCarro {

	/**
	 * The message joins status and code, so status 403 with an empty code reads "HTTP 403".
	 */
	static final class Erro extends Exception {
		final int status;
		final String codigo;

		Erro(int status, String code) {
			super("HTTP " + status + (code.isEmpty() ? "" : " " + code));
			this.status = status;
			this.codigo = code;
		}
	}

	/**
	 * Returns {status, body} as strings, or null to let the request go to the network.
	 */
	interface Transporte {
		String[] pedir(String metodo, String caminho, String corpoPayload, boolean autor) throws Exception;
	}

	/** Quando definido, responde no lugar da rede (usado em testes). */
	static volatile Transporte deTeste = null;

	static final String API_PADRAO = "https://api.rotas.example/wp-json/rotas/v1";
	static final String CHAVE_DO_APP = "brapp_CHAVE_DO_APP";

	private ApiDoCarro() {}

	private static JSONObject conta(Context context) {
		try {
			// Missing or unparseable JSON gives an empty object, so every lookup falls back to its
			// default.
			String json = context.getSharedPreferences("beerota_widget", Context.MODE_PRIVATE).getString("conta", null);
			return json == null ? new JSONObject() : new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** Vem da conta salva quando é https; senão, o servidor padrão. */
	static String base(Context context) {
		String api = conta(context).optString("api", "");
		// Trailing slashes are removed so paths that start with "/" join without doubling; any
		// value that is not https, http included, uses the default server.
		return api.startsWith("https://") ? api.replaceAll("/+$", "") : API_PADRAO;
	}

	/** Chave da conta salva, se válida; senão, a do app. */
	static String chave(Context context) {
		String chave = conta(context).optString("chave", "");
		return chave.startsWith("brapp_") ? chave : CHAVE_DO_APP;
	}

	/** O token guardado no carro tem prioridade sobre o da conta salva. */
	static String token(Context context) {
		String google = NavGratisNoCarro.tokenGuardado(context);
		if (google != null) return google;
		return conta(context).optString("token", "");
	}

	/**
	 * A body that is empty or not JSON gives an empty code.
	 */
	private static String codigoDe(String body) {
		try {
			return new JSONObject(body).optString("code", "");
		} catch (Exception e) {
			return "";
		}
	}

	/** Pedido autenticado; devolve a resposta inteira como texto. */
	static String pedir(Context context, String metodo, String caminho, String corpoPayload, int timeoutMax) throws Exception {
		return pedir(context, metodo, caminho, corpoPayload, timeoutMax, true);
	}

	/** autor=false manda só a chave do app, sem o Bearer. */
	static String pedir(Context context, String metodo, String caminho, String corpoPayload, int timeoutMax, boolean autor) throws Exception {
		Transporte teste = deTeste;
		if (teste != null) {
			String[] resposta = teste.pedir(metodo, caminho, corpoPayload, autor);
			if (resposta != null) {
				// The first element must be a numeric status, or parseInt throws.
				int status = Integer.parseInt(resposta[0]);
				if (status != 200) throw new Erro(status, codigoDe(resposta[1]));
				return resposta[1];
			}
		}
		String chave = chave(context);
		String token = autor ? token(context) : "";
		// The app key is always added as a query parameter, joined with "&" when the path already
		// carries a query.
		String concat = caminho.contains("?") ? "&" : "?";
		URL url = new URL(base(context) + caminho + concat + "app=" + chave);
		HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
		// The connect timeout is capped at 8 seconds while reading gets the full limit, so
		// timeoutMax 20000 gives 8000 to connect and 20000 to read.
		conexao.setConnectTimeout(Math.min(timeoutMax, 8000));
		conexao.setReadTimeout(timeoutMax);
		conexao.setRequestMethod(metodo);
		conexao.setRequestProperty("User-Agent", "beeRota-Android-Auto");
		conexao.setRequestProperty("X-Beerota-App", chave);
		conexao.setRequestProperty("X-Beerota-Tipos", "2");
		// With autor false or no token saved, no Authorization headers go out; otherwise the same
		// Bearer token is sent in two headers.
		if (!token.isEmpty()) {
			conexao.setRequestProperty("Authorization", "Bearer " + token);
			conexao.setRequestProperty("X-Authorization", "Bearer " + token);
		}
		try {
			if (corpoPayload != null) {
				conexao.setDoOutput(true);
				conexao.setRequestProperty("Content-Type", "application/json");
				try (OutputStream envio = conexao.getOutputStream()) {
					envio.write(corpoPayload.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conexao.getResponseCode();
			if (status != 200) {
				String body = "";
				try {
					// The error body is read only to pull out its code; if reading fails the body
					// stays empty and Erro still carries the status.
					if (conexao.getErrorStream() != null) body = ler(conexao.getErrorStream());
				} catch (Exception ignorar) {}
				throw new Erro(status, codigoDe(body));
			}
			return ler(conexao.getInputStream());
		} finally {
			// The connection is closed both after a good reply and when Erro is thrown.
			conexao.disconnect();
		}
	}

	static String ler(InputStream entrada) throws Exception {
		try (InputStream in = entrada; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Reads in 16 KiB chunks until read reports the end of the stream.
			byte[] pedaco = new byte[16384];
			int lidos;
			while ((lidos = in.read(pedaco)) > 0) out.write(pedaco, 0, lidos);
			// Bytes are decoded only once all chunks are collected, so a UTF-8 character split
			// across two reads stays whole.
			return out.toString("UTF-8");
		}
	}
}
