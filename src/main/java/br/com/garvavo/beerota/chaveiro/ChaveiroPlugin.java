/*
 * Connects the web screen to one ChaveiroBluetooth instance created in load(). Each plugin method
 * forwards a screen call to that instance and resolves or rejects the PluginCall from its
 * callbacks, while each notification from its listener is pushed to the screen as an "estado"
 * event. ligar checks the runtime permission alias that fits the Android version first and, if it
 * is not granted, finishes later in depoisDaPermissao with the same call. load() has to run before
 * any plugin method, because all of them use the chaveiro field.
 */
package br.com.garvavo.beerota.chaveiro;

import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** O que a tela fala com o chaveiro: ligar, desligar, escutar as mudanças de fase. */
@CapacitorPlugin(
        name = "BeeRotaChaveiro",
        permissions = {
                @Permission(alias = "bluetooth", strings = {
                        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
                }),
                // antes do Android 12: BLE pede a localização
                @Permission(alias = "local", strings = "android.permission.ACCESS_FINE_LOCATION"),
        }
)
public class ChaveiroPlugin extends Plugin {

    // Set once in load() and shared by every plugin method and callback below.
    private ChaveiroBluetooth chaveiro;

    @Override
    public void load() {
        chaveiro = ChaveiroBluetooth.de(getContext());
        // cada mudança de estado vira evento pra tela
        chaveiro.ouvir((fase, detalhe) -> {
            JSObject dados = new JSObject();
            dados.put("fase", fase);
            // A null detalhe goes out as an empty string, so listeners on the screen always get a
            // string.
            dados.put("detalhe", detalhe == null ? "" : detalhe);
            notifyListeners("estado", dados);
        });
    }

    private String alias() {
        // Android 12 (API 31, S) and newer need the scan and connect permissions, while older
        // versions need fine location for BLE. For example, SDK 30 gives "local".
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "local";
    }

    @PluginMethod
    public void ligar(PluginCall chamada) {
        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            // The call is kept and handed to depoisDaPermissao after the system dialog, and the
            // return stops ligar from starting without permission.
            requestPermissionForAlias(alias(), chamada, "depoisDaPermissao");
            return;
        }
        // A missing "id" becomes an empty string, and the call resolves with the full state only
        // when the chaveiro runs the callback.
        chaveiro.ligar(chamada.getString("id", ""), () -> chamada.resolve(estadoAtual()));
    }

    @PermissionCallback
    private void depoisDaPermissao(PluginCall chamada) {
        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            // The chaveiro is told about the refusal before the call is rejected, with
            // "sem_permissao" as both code and message.
            chaveiro.semPermissao();
            chamada.reject("sem_permissao", "sem_permissao");
            return;
        }
        chaveiro.ligar(chamada.getString("id", ""), () -> chamada.resolve(estadoAtual()));
    }

    @PluginMethod
    public void desligar(PluginCall chamada) {
        chaveiro.desligar();
        // Resolves with a fixed "desligado" phase instead of reading chaveiro.fase().
        chamada.resolve(fase("desligado"));
    }

    /** Some com o chaveiro salvo. */
    @PluginMethod
    public void esquecer(PluginCall chamada) {
        chaveiro.esquecer();
        chamada.resolve(fase("desligado"));
    }

    /** Manda um pacote em Base64 pro chaveiro, no canal pedido. */
    @PluginMethod
    public void enviar(PluginCall chamada) {
        byte[] pacote;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is turned into null. Both
            // bad and empty input are then rejected below; for example, "" decodes to a
            // zero-length array.
            pacote = Base64.decode(chamada.getString("pacote", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            pacote = null;
        }
        if (pacote == null || pacote.length == 0) {
            chamada.reject("pacote_invalido", "pacote_invalido");
            return;
        }
        // só "nav" e "prev" são aceitos; o resto vai para "estado"
        String canal = chamada.getString("canal", "estado");
        // For example, "xyz" or a missing canal both end up as "estado".
        if (!"nav".equals(canal) && !"prev".equals(canal)) canal = "estado";
        chaveiro.enviar(pacote, canal, new ChaveiroBluetooth.Fim() {
            @Override public void ok(int codigo, String texto) {
                JSObject resposta = new JSObject();
                // Only the numeric code goes back to the screen, and the text is dropped.
                resposta.put("resultado", codigo);
                chamada.resolve(resposta);
            }
            @Override public void falhou(String motivo) {
                // The failure reason is used as both the rejection code and the message.
                chamada.reject(motivo, motivo);
            }
        });
    }

    /** Pede ao chaveiro o texto de informação. */
    @PluginMethod
    public void info(PluginCall chamada) {
        chaveiro.info(new ChaveiroBluetooth.Fim() {
            @Override public void ok(int codigo, String texto) {
                JSObject resposta = new JSObject();
                // Only the text goes back here, and the code is dropped.
                resposta.put("texto", texto);
                chamada.resolve(resposta);
            }
            @Override public void falhou(String motivo) {
                chamada.reject(motivo, motivo);
            }
        });
    }

    /** Estado atual sob demanda — a tela pergunta ao montar, pra não perder a fase que já passou. */
    @PluginMethod
    public void estado(PluginCall chamada) {
        chamada.resolve(estadoAtual());
    }

    private JSObject fase(String fase) {
        JSObject o = new JSObject();
        o.put("fase", fase);
        return o;
    }

    // Reads phase, detail, whether a chaveiro is saved and its name straight from the chaveiro at
    // call time.
    private JSObject estadoAtual() {
        JSObject o = new JSObject();
        o.put("fase", chaveiro.fase());
        o.put("detalhe", chaveiro.detalhe());
        o.put("guardado", chaveiro.temGuardado());
        o.put("nome", chaveiro.nome());
        return o;
    }
}
