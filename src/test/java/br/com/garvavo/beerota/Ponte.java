package br.com.garvavo.beerota;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Faz o papel do host e da web nos testes: abre a MainActivity como o Android abre e chama os
 * plugins pelo androidBridge, como o JavaScript do app chama.
 */
public final class Ponte {

    /** O Robolectric não tem provedor de WebView: o controlador de service workers é este. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
            };
        }
    }

    /** Guarda todo JavaScript que o app manda à página, não só o último. */
    @Implements(WebView.class)
    public static class GravadorDeJs extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SCRIPTS) { SCRIPTS.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    static final List<String> SCRIPTS = new ArrayList<>();

    public final ActivityController<MainActivity> controle;
    public final MainActivity activity;
    private int proximo = 1;

    private Ponte(ActivityController<MainActivity> controle) {
        this.controle = controle;
        this.activity = controle.get();
    }

    /** Abre o app como o lançador abre. */
    public static Ponte abrir() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // O cofre de chaves do aparelho.
        br.com.garvavo.beerota.stubs.CofreDoAparelho.instalar();
        synchronized (SCRIPTS) { SCRIPTS.clear(); }
        Ponte p = new Ponte(Robolectric.buildActivity(MainActivity.class).setup());
        p.idle();
        return p;
    }

    public WebView webView() { return activity.getBridge().getWebView(); }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** O usuário nega o pedido de permissão que o app acabou de fazer. */
    public void negarPermissoes() throws InterruptedException {
        esperar("o pedido de permissão", () -> shadowOf(activity).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        int[] negado = new int[pedido.requestedPermissions.length];
        java.util.Arrays.fill(negado, android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, negado);
    }

    /** Espera a condição deixando o relógio do aparelho andar (as filas do Bluetooth correm nele). */
    public void esperar(String oQue, java.util.function.BooleanSupplier ok) throws InterruptedException {
        long fim = System.nanoTime() + 12_000_000_000L;
        while (!ok.getAsBoolean()) {
            if (System.nanoTime() > fim) throw new AssertionError("não aconteceu: " + oQue);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Manda a chamada sem esperar; devolve o callbackId. */
    public String mandar(String plugin, String metodo, JSONObject opcoes) {
        String id = String.valueOf(proximo++);
        try {
            JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", metodo)
                .put("options", opcoes == null ? new JSONObject() : opcoes);
            MessageHandler h = (MessageHandler) ((ShadowWebView) shadowOf(webView()))
                .getJavascriptInterface("androidBridge");
            h.postMessage(msg.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Chama um método de plugin como a web e devolve a resposta ({success, data | error}). */
    public JSONObject chamar(String plugin, String metodo, JSONObject opcoes) {
        return resposta(mandar(plugin, metodo, opcoes), 10_000);
    }

    /** A resposta de uma chamada já mandada, esperando até o prazo. */
    public JSONObject resposta(String id, long prazoMs) {
        long fim = System.currentTimeMillis() + prazoMs;
        while (System.currentTimeMillis() < fim) {
            idle();
            List<JSONObject> r = respostas(id);
            if (!r.isEmpty()) return r.get(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("sem resposta para a chamada " + id);
    }

    /** Tudo o que voltou para um callbackId (um ouvinte de eventos recebe várias). */
    public List<JSONObject> respostas(String id) {
        List<JSONObject> lista = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (String js : SCRIPTS) {
                JSONObject r = ler(js);
                if (r != null && id.equals(r.optString("callbackId"))) lista.add(r);
            }
        }
        return lista;
    }

    /** Liga um ouvinte de evento do plugin, como o addListener da web; devolve o callbackId. */
    public String ouvir(String plugin, String evento) {
        try {
            String id = mandar(plugin, "addListener", new JSONObject().put("eventName", evento));
            // As chamadas de um plugin correm em fila: quando esta volta, o ouvinte já está.
            chamar(plugin, "checkPermissions", null);
            return id;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject ler(String js) {
        if (js == null) return null;
        int i = js.indexOf("fromNative(");
        if (i < 0) return null;
        try {
            return new JSONObject(js.substring(i + 11, js.lastIndexOf(')')));
        } catch (Exception e) {
            return null;
        }
    }

    public void fechar() { controle.pause().stop().destroy(); }
}
