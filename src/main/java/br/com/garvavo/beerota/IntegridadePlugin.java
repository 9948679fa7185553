package br.com.garvavo.beerota;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

/**
 * Integridade do Google Play: gera no aparelho o atestado que o servidor
 * confere.
 *
 * Fluxo:
 *  1) prepara o «provedor», uma vez por número de projeto;
 *  2) a cada pedido, a página manda o desafio (o requestHash);
 *  3) este plugin troca o desafio pelo token do atestado e devolve.
 *
 * Devolve um objeto com o campo «token».
 */
@CapacitorPlugin(name = "BeeRotaIntegridade")
public class IntegridadePlugin extends Plugin {

    /**
     * Reused only while projetoDoProvedor matches the requested project. Null means the next call
     * prepares a new provider.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider provedor;
    /** o número do projeto com que o provedor acima foi preparado */
    private long projetoDoProvedor = 0;

    @PluginMethod
    public void token(PluginCall call) {
        long projeto;
        try {
            // A missing "projeto" defaults to "0", which parses and is rejected just below. Only
            // non-numeric text reaches this catch.
            projeto = Long.parseLong(call.getString("projeto", "0"));
        } catch (NumberFormatException e) {
            call.reject("projeto inválido");
            return;
        }
        String desafio = call.getString("hash", "");
        // A zero or negative project, or an empty challenge, is rejected before anything reaches
        // Play.
        if (projeto <= 0 || desafio.isEmpty()) {
            call.reject("faltam o projeto e o desafio");
            return;
        }

        // Same project as the ready provider: skip the prepare step and ask for the token
        // directly.
        StandardIntegrityManager.StandardIntegrityTokenProvider pronto;
        synchronized (this) { pronto = projetoDoProvedor == projeto ? provedor : null; }
        if (pronto != null) {
            pedir(call, desafio, pronto);
            return;
        }

        // Provedor novo (ou mudou de projeto): prepara e, DEPOIS, pede o
        // token.
        StandardIntegrityManager integridade =
            IntegrityManagerFactory.createStandard(getContext().getApplicationContext());

        StandardIntegrityManager.PrepareIntegrityTokenRequest prepararPedido =
            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(projeto)
                .build();

        integridade.prepareIntegrityToken(prepararPedido)
            .addOnSuccessListener(novoProvedor -> {
                // Provider and project are stored together, so the check above reuses this
                // provider only for this project.
                synchronized (IntegridadePlugin.this) { provedor = novoProvedor; projetoDoProvedor = projeto; }
                pedir(call, desafio, novoProvedor);
            })
            .addOnFailureListener(erro -> call.reject(
                "o Google não preparou o atestado: " + erro.getMessage()
            ));
    }

    /** Troca o desafio pelo token do atestado. */
    private void pedir(PluginCall call, String desafio,
                       StandardIntegrityManager.StandardIntegrityTokenProvider preparado) {
        // Both callers hand in the provider they checked or just prepared.
        preparado.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(desafio)
                    .build()
            )
            .addOnSuccessListener(resposta -> {
                JSObject pronto = new JSObject();
                pronto.put("token", resposta.token());
                call.resolve(pronto);
            })
            .addOnFailureListener(erro -> {
                // Esquece o provedor: o próximo pedido prepara de novo.
                provedor = null;
                call.reject("o Google não deu o atestado: " + erro.getMessage());
            });
    }
}
