package br.com.garvavo.beerota;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * O lembrete de proximidade NO APARELHO — as cercas vivem aqui, não na web,
 * para o aviso continuar chegando com o app fechado. A web fornece os
 * lugares + as regras (silêncio, intervalo, limite-dia) e este
 * plugin/LembreteReceiver montam as cercas e aplicam as regras.
 */
@CapacitorPlugin(
    name = "LembretePerto",
    permissions = {
        @Permission(alias = "localizacao",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "segundoPlano",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        @Permission(alias = "avisos",
            strings = { Manifest.permission.POST_NOTIFICATIONS }),
    })
public class LembretePerto extends Plugin {

    /**
     * A web manda os lugares + as regras + os recentes. Só (re)montamos
     * as cercas quando já temos posição ({lat,lng}). Devolve em «ok» se as
     * permissões de localização estão concedidas.
     */
    @PluginMethod
    public void configurar(PluginCall call) {
        JSObject cfg = new JSObject();
        cfg.put("lugares", call.getArray("lugares"));
        cfg.put("regras", call.getObject("regras", new JSObject()));
        cfg.put("recentes", call.getArray("recentes"));
        // Turning "ligado" on here is what lets registrar, the boot receiver and the anchor
        // rebuild fences.
        LembreteCercas.prefs(getContext()).edit()
            .putString("config", cfg.toString())
            .putBoolean("ligado", true).apply();

        // Without a position, the config is saved but the fences stay as they were until the next
        // anchor exit or boot.
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat != null && lng != null) {
            LembreteCercas.registrar(getContext(), lat, lng);
        }
        JSObject r = new JSObject();
        // "ok" reports permissions only, not whether fences were built.
        r.put("ok", LembreteCercas.temPermissoes(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void desligar(PluginCall call) {
        // The flag goes off first, so a later registrar from boot or an anchor exit returns
        // without adding fences.
        LembreteCercas.prefs(getContext()).edit().putBoolean("ligado", false).apply();
        LembreteCercas.remover(getContext());
        call.resolve();
    }

    /** Abre os Ajustes do app (para conceder a localização «o tempo todo»). */
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        // The context may not be an Activity. NEW_TASK lets startActivity work from any context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
