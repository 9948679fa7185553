/*
 * Capacitor plugin that forwards webview calls to a single PodBluetooth instance and relays its
 * phase changes back as "estado" events. load must run first, because it creates that instance and
 * registers the listener that every other method relies on. ligar only turns the pod on once the
 * alias for the current Android version is granted. opcoes and alvo change only what the call
 * carries, and estadoAtual builds the snapshot returned by ligar and estado.
 */
package br.com.garvavo.beerota.tripper;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * A ponte da webview para o Tripper: liga/desliga, lê o estado e manda a
 * config ("opcoes").
 */
@CapacitorPlugin(
    name = "BeeRotaTripper",
    permissions = {
        @Permission(strings = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
        }, alias = "bluetooth"),
        @Permission(strings = { "android.permission.ACCESS_FINE_LOCATION" }, alias = "local")
    })
public class TripperPlugin extends Plugin {

    private PodBluetooth pod;

    @Override
    public void load() {
        pod = PodBluetooth.de(getContext());
        // Each phase change becomes an "estado" event; a null detail is sent as an empty string,
        // so listeners always receive a string.
        pod.ouvir((fase, detalhe) -> {
            JSObject e = new JSObject();
            e.put("fase", fase);
            e.put("detalhe", detalhe == null ? "" : detalhe);
            notifyListeners("estado", e);
        });
    }

    // From Android 12 (S) on, the Bluetooth scan/connect alias is required; on older versions the
    // fine-location alias is checked instead.
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "local";
    }

    @PluginMethod
    public void ligar(PluginCall call) {
        // Without the grant, the call is held and finished in depoisDaPermissao, and the pod is
        // not turned on until then.
        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            requestPermissionForAlias(alias(), call, "depoisDaPermissao");
            return;
        }
        pod.ligar();
        call.resolve(estadoAtual());
    }

    @PermissionCallback
    private void depoisDaPermissao(PluginCall call) {
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            pod.ligar();
            call.resolve(estadoAtual());
        } else {
            call.reject("Sem permissão de Bluetooth", "sem_permissao");
        }
    }

    @PluginMethod
    public void enviarPin(PluginCall call) {
        // A missing pin is forwarded as an empty string.
        String pin = call.getString("pin", "");
        pod.enviarPin(pin);
        call.resolve();
    }

    @PluginMethod
    public void desligar(PluginCall call) {
        pod.desligar();
        call.resolve();
    }

    @PluginMethod
    public void esquecer(PluginCall call) {
        // Disconnects before forgetting the stored pod.
        pod.desligar();
        pod.esquecer();
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        call.resolve(estadoAtual());
    }

    /** Envia bytes crus (1 a 18) ao Tripper. */
    @PluginMethod
    public void manual(PluginCall call) {
        JSArray arr = call.getArray("dados");
        // Rejects a missing or empty array and anything over 18 entries before anything is sent.
        if (arr == null || arr.length() == 0 || arr.length() > 18) {
            call.reject("dados inválidos");
            return;
        }
        int n = arr.length();
        int[] dados = new int[n];
        try {
            // Only the low 8 bits are kept: 300 becomes 44 and -1 becomes 255. A non-integer entry
            // rejects the whole call, so no partial data reaches the pod.
            for (int i = 0; i < n; i++) dados[i] = arr.getInt(i) & 0xFF;
        } catch (Exception e) {
            call.reject("dados inválidos");
            return;
        }
        pod.manual(dados);
        call.resolve();
    }

    @PluginMethod
    public void automatico(PluginCall call) {
        pod.automatico();
        call.resolve();
    }

    /** Opções da webview → config. Campos ausentes ficam como estavam. */
    @PluginMethod
    public void opcoes(PluginCall call) {
        // Each setting is applied only when its key is present, so {"avisos": false} changes that
        // setting alone.
        if (call.getData().has("esquina")) pod.esquina(call.getBoolean("esquina", true));
        if (call.getData().has("linhaBaixo"))
            pod.linhaBaixo(call.getString("linhaBaixo", "distancia"));
        if (call.getData().has("brilho")) pod.brilho(call.getString("brilho", "auto"));
        // Any value other than "12h" selects the 24-hour clock.
        if (call.getData().has("relogio"))
            pod.relogio("12h".equals(call.getString("relogio", "24h")));
        if (call.getData().has("bussola")) pod.bussolaSemRota(call.getBoolean("bussola", true));
        if (call.getData().has("avisos")) pod.avisos(call.getBoolean("avisos", true));
        if (call.getData().has("piscar")) pod.piscar(call.getBoolean("piscar", true));
        if (call.getData().has("chamadas")) pod.chamadas(call.getBoolean("chamadas", true));
        call.resolve();
    }

    /** Alvo: lat+lng = ativo; sem eles = limpa. */
    @PluginMethod
    public void alvo(PluginCall call) {
        // Both coordinates are needed; sending only one of them clears the target.
        if (call.getData().has("lat") && call.getData().has("lng")) {
            pod.alvo(call.getDouble("lat"), call.getDouble("lng"));
        } else {
            pod.semAlvo();
        }
        call.resolve();
    }

    private JSObject estadoAtual() {
        JSObject out = new JSObject();
        out.put("fase", pod.fase());
        out.put("guardado", pod.temPodGuardado());
        out.put("versao", pod.versao);
        out.put("modo", pod.ultimoModo); // diagnóstico: último modo decidido
        return out;
    }
}
