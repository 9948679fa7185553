package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import br.com.garvavo.beerota.ManterVivo;
import br.com.garvavo.beerota.carro.mapa.MapaTiles;
import br.com.garvavo.beerota.widget.WidgetBeeRota;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;

// A ponte entre o JavaScript do app e o lado do carro.
@CapacitorPlugin(name = "BeeRotaCarro")
public class CarroPlugin extends Plugin {

    @Override
    public void load() {
        // Do carro para o JavaScript.
        CarroEstado.aoSair = () -> notifyListeners("sair", new JSObject());
        // The radar answer reaches JavaScript as a "radar" event carrying the key and the vote.
        CarroEstado.aoPergunta = (chave, voto) -> {
            JSObject o = new JSObject();
            o.put("chave", chave); o.put("voto", voto);
            notifyListeners("radar", o);
        };
        CarroEstado.aoGrupoToque = tipo -> {
            JSObject o = new JSObject(); o.put("tipo", tipo);
            notifyListeners("grupoToque", o);
        };
        CarroEstado.aoGrupoIr = destino -> {
            // The final true keeps the event until a JavaScript listener is added, so a trip
            // chosen in the car before the app listens is not lost. If the payload cannot be
            // parsed as JSON, the event is dropped silently.
            try { notifyListeners("grupoIr", new JSObject(destino.toString()), true); }
            catch (JSONException ignored) {}
        };
        // Fica guardado até o JavaScript ouvir.
        CarroEstado.aoDestino = dados -> {
            try { notifyListeners("destino", new JSObject(dados.toString()), true); } catch (JSONException ignored) {}
        };
        CarroEstado.aoRcComando = cmd -> {
            JSObject o = new JSObject(); o.put("id", cmd);
            notifyListeners("rcComando", o);
        };
        CarroEstado.aoRcEntendido = chave -> {
            JSObject o = new JSObject(); o.put("chave", chave);
            // This event is also retained until something listens.
            notifyListeners("rcEntendido", o, true);
        };
        CarroEstado.aoConexao = ok -> {
            JSObject o = new JSObject(); o.put("conectado", ok);
            notifyListeners("conexao", o);
        };
        // Os ajustes mudados no próprio carro avisam o mapa.
        CarroAjustes.aoAjuste = (campo, valor) -> {
            JSObject o = new JSObject();
            o.put("campo", campo); o.put("valor", valor);
            notifyListeners("ajuste", o);
        };
        // Liga o motor de voz já ao carregar.
        VozNavegacao.de(getContext()).estado();
    }

    // Avisa o JavaScript quando o app sai do primeiro plano ou volta a ele.
    @Override
    protected void handleOnStop() {
        // Leaving the foreground sends "plano" with ativo false, and handleOnStart sends true.
        // JavaScript can use these to tell background from foreground.
        JSObject o = new JSObject(); o.put("ativo", false);
        notifyListeners("plano", o);
    }

    @Override
    protected void handleOnStart() {
        JSObject o = new JSObject(); o.put("ativo", true);
        notifyListeners("plano", o);
    }

    @Override
    protected void handleOnDestroy() {
        // O app saiu de cena: os devolvedores morrem com ele, para não chamar
        // um app que já não existe.
        CarroEstado.aoSair = null;
        // Every callback set in load is cleared here, so any new one added there needs a matching
        // line.
        CarroEstado.aoConexao = null;
        CarroEstado.aoPergunta = null;
        CarroEstado.aoGrupoToque = null; CarroEstado.aoGrupoIr = null;
        CarroEstado.aoDestino = null;
        CarroEstado.aoRcComando = null; CarroEstado.aoRcEntendido = null;
        CarroAjustes.aoAjuste = null;
    }

    // Os ajustes definidos no celular, levados ao carro.
    @PluginMethod
    public void ajustes(PluginCall call) {
        String mapa = call.getString("mapa", null);
        // Only these three modes are accepted. A missing or unknown value leaves the current map
        // mode as it is.
        if ("auto".equals(mapa) || "escuro".equals(mapa) || "claro".equals(mapa)) CarroAjustes.mapa = mapa;
        // A key that is absent leaves its setting untouched. Boolean.TRUE.equals turns a null into
        // false instead of throwing.
        if (call.getData().has("voz")) CarroAjustes.voz = Boolean.TRUE.equals(call.getBoolean("voz", true));
        if (call.getData().has("radar")) CarroAjustes.radar = Boolean.TRUE.equals(call.getBoolean("radar", true));
        if (call.getData().has("sons")) CarroAjustes.sons = Boolean.TRUE.equals(call.getBoolean("sons", true));
        // Unlike the other switches, lombadas defaults to off.
        if (call.getData().has("lombadas")) CarroAjustes.lombadas = Boolean.TRUE.equals(call.getBoolean("lombadas", false));
        if (call.getData().has("relevo")) CarroAjustes.definirRelevo(getContext(), Boolean.TRUE.equals(call.getBoolean("relevo", true)));
        // Qualquer fonte que não seja "apple" usa os tiles próprios.
        String fonteCarro = call.getString("carro_mapa", null);
        // Without carro_mapa the tile source stays as it was.
        if (fonteCarro != null) MapaTiles.fonteNossa = !"apple".equals(fonteCarro);
        call.resolve();
    }

    // Mantém o beeRota vivo durante a navegação.
    @PluginMethod
    public void manterVivo(PluginCall call) {
        // Every flag defaults to on, so a bare call turns keep-alive fully on.
        boolean ligar = Boolean.TRUE.equals(call.getBoolean("ligar", true));
        boolean visivel = Boolean.TRUE.equals(call.getBoolean("visivel", true));
        boolean prioridade = Boolean.TRUE.equals(call.getBoolean("prioridade", true));
        boolean cpu = Boolean.TRUE.equals(call.getBoolean("cpu", true));
        // The WebView is touched on the UI thread. The call resolves only afterwards, so "ligado"
        // reports the state after the change.
        getActivity().runOnUiThread(() -> {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (ligar) ManterVivo.ligar(getContext(), wv, visivel, prioridade, cpu);
            else ManterVivo.desligar(wv);
            JSObject r = new JSObject();
            r.put("ligado", ManterVivo.ligado());
            call.resolve(r);
        });
    }

    // O JavaScript empurra o estado completo.
    @PluginMethod
    public void atualizar(PluginCall call) {
        // A failure in the car state is swallowed, so the watch still gets the data and the call
        // always resolves.
        try { CarroEstado.atualizarDoApp(call.getData()); } catch (Exception ignored) {}
        // Manda o mesmo estado ao relógio.
        RelogioPonte.enviar(getContext(), call.getData());
        call.resolve();
    }

    // Guarda o instantâneo que o widget da tela inicial mostra.
    @PluginMethod
    public void widget(PluginCall call) {
        WidgetBeeRota.guardar(getContext(), call.getData());
        call.resolve();
    }

    @PluginMethod
    public void tema(PluginCall call) {
        CarroEstado.definirTema(Boolean.TRUE.equals(call.getBoolean("claro", false)));
        call.resolve();
    }

    // Grava a linha da rota no mapa do carro; as coordenadas vêm em pares.
    @PluginMethod
    public void guardarMapa(PluginCall call) {
        try {
            JSONArray arr = call.getArray("linha");
            // Fewer than 4 numbers is less than two points. No line is drawn, yet the call still
            // succeeds.
            if (arr == null || arr.length() < 4) { call.resolve(); return; }
            // A trailing unpaired number is dropped, so 7 values give 6, which is 3 points.
            int n = arr.length() - (arr.length() % 2);
            double[] linha = new double[n];
            for (int i = 0; i < n; i++) linha[i] = arr.getDouble(i);
            // "rota" is the same default id that limparMapa uses.
            String id = call.getString("id", "rota");
            MapaTiles.de(getContext()).guardarRota(id, linha,
                Boolean.TRUE.equals(call.getBoolean("temporario", false)));
        } catch (Exception ignored) {}
        // This resolves even after a failure, so JavaScript cannot tell whether the line was
        // saved.
        call.resolve();
    }

    // Tira a linha do mapa.
    @PluginMethod
    public void limparMapa(PluginCall call) {
        MapaTiles.de(getContext()).limparRota(call.getString("id", "rota"));
        call.resolve();
    }

    // O diário do carro, com as linhas e o resumo.
    @PluginMethod
    public void diagnostico(PluginCall call) {
        JSObject r = new JSObject();
        try {
            r.put("linhas", new JSONArray(CarroDiag.linhas()));
            r.put("resumo", CarroDiag.resumo());
        } catch (Exception ignored) {}
        // On an error it resolves with whatever fields were filled, possibly none.
        call.resolve(r);
    }

    @PluginMethod
    public void falar(PluginCall call) {
        VozNavegacao.de(getContext()).falar(call.getString("texto", ""),
            Boolean.TRUE.equals(call.getBoolean("urgente", false)),
            call.getString("audio", null));
        call.resolve();
    }

    @PluginMethod
    public void calar(PluginCall call) {
        VozNavegacao.de(getContext()).calar();
        call.resolve();
    }

    // Mostra o que o motor de voz conseguiu fazer.
    @PluginMethod
    public void vozEstado(PluginCall call) {
        String[] s = VozNavegacao.de(getContext()).estado();
        JSObject r = new JSObject();
        // The voice state comes as [ready "sim", ptBR value as is, failed "sim"].
        r.put("pronta", "sim".equals(s[0]));
        r.put("ptBR", s[1]);
        r.put("falhou", "sim".equals(s[2]));
        call.resolve(r);
    }

    // Diz se o app está livre da otimização de bateria do Android.
    @PluginMethod
    public void bateria(PluginCall call) {
        JSObject r = new JSObject();
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // If the service is missing, this is false. If the check throws, semRestricao is
            // absent from the answer.
            r.put("semRestricao", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        } catch (Exception ignored) {}
        call.resolve(r);
    }

    // Diz se a sessão do carro segue aberta.
    @PluginMethod
    public void conexao(PluginCall call) {
        JSObject r = new JSObject();
        r.put("conectado", CarroDiag.sessaoViva());
        call.resolve(r);
    }

    // Os destinos entregues pelo celular, guardados para a tela do carro.
    @PluginMethod
    public void destinos(PluginCall call) {
        try { DestinosDoCarro.guardarDoApp(getContext(), call.getArray("itens")); } catch (Exception ignored) {}
        call.resolve();
    }

    // Manda a conta do celular ao carro.
    @PluginMethod
    public void contaDoCarro(PluginCall call) {
        try { NavGratisNoCarro.guardarDoApp(getContext(), call.getData()); } catch (Exception ignored) {}
        call.resolve();
    }

    // Liga o odômetro; sem início informado, conta a partir de agora.
    @PluginMethod
    public void odometroLigar(PluginCall call) {
        // NaN marks "no start given" and is replaced by the current time in milliseconds.
        double inicio = call.getData().optDouble("inicio", Double.NaN);
        boolean ok = Odometro.ligar(getContext(), Double.isNaN(inicio) ? System.currentTimeMillis() : inicio);
        JSObject r = new JSObject();
        r.put("ligado", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void odometro(PluginCall call) { call.resolve(Odometro.total()); }

    @PluginMethod
    public void odometroDesligar(PluginCall call) {
        // An absent start reaches Odometro as NaN.
        Odometro.desligar(call.getData().optDouble("inicio", Double.NaN));
        call.resolve();
    }

    // Encerra o lado do carro e o relógio.
    @PluginMethod
    public void encerrar(PluginCall call) {
        // Com a navegação no carro ainda ativa, nada é encerrado.
        if (NavegacaoNoCarro.ativa()) { call.resolve(); return; }
        CarroEstado.encerrar();
        RelogioPonte.encerrar(getContext());
        call.resolve();
    }
}
