package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.garvavo.beerota.carro.mapa.MapaTiles;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Montar e conduzir a rota QUE COMECA NO CARRO.
 *
 * <p><b>O que mora aqui:</b>
 * <ul>
 *   <li>pedir a rota quando o motorista escolhe um lugar (o nosso roteador, com o OSRM de reserva);</li>
 *   <li>instalar a rota no {@link RecalculoNoCarro};</li>
 *   <li>gastar um item da cota so quando o motorista andou de verdade, com o gatilho
 *       do {@link GratisNoCarro};</li>
 *   <li>publicar tudo no {@link CarroEstado}.</li>
 * </ul>
 *
 * <p><b>Voz:</b> quando ligada nos ajustes do carro, fala por aqui, com o {@link VozNavegacao}.
 */
final class NavegacaoNoCarro {

    private NavegacaoNoCarro() {}

    /** Contexto (do {@code Application}), guardado para a voz e o mapa. */
    private static volatile Context contexto;

    private static final Handler principal = new Handler(Looper.getMainLooper());

    /** Quantos milissegundos, no maximo, esperar a POSICAO INICIAL do GPS antes da rota. */
    static final long ESPERA_GPS_MS = 20000;

    /** Aumenta a cada nova escolha de destino. Uma montagem de rota que demore e sabe JA
     * nao valer mais, para nao comecar a navegar por ela se outra foi escolhida depois. */
    private static volatile int geracao = 0;

    /** Ha uma rota rodando a partir do carro. */
    private static volatile boolean ativa = false;

    /** A vez de navegacao gratis do motorista nesta rodada (se ele for da versao gratis). */
    private static volatile NavGratisNoCarro.Vez vez = null;
    private static volatile long inicioMs = 0;
    private static volatile int restanteInicial = 0;
    private static volatile int menorRestante = 0;
    private static volatile boolean contado = false;

    static boolean ativa() { return ativa; }

    /**
     * O motorista escolheu um lugar na tela do carro. Aqui a rota e montada e a navegacao comeca.
     */
    static void escolher(Context ctx, RegrasNoCarro.Destino d) {
        Context app = ctx.getApplicationContext();
        contexto = app;
        RecalculoNoCarro.ligar(app);
        DestinosDoCarro.lembrar(app, d);
        CarroDiag.registrar("carro: destino escolhido no carro (" + d.tipo + ")");
        // Avisa o app do destino, com a posicao de partida (lat0/lng0) quando ja ha um fixo.
        Extrapolador.Fixo fx = PosicaoNativa.ultimo();
        Consumer<JSONObject> aoDestino = CarroEstado.aoDestino;
        if (aoDestino != null) {
            try {
                JSONObject destino = new JSONObject().put("nome", d.nome).put("lat", d.lat).put("lng", d.lng);
                // The id is sent only when it is non-empty and the destination type is neither
                // "carro" nor "busca".
                if (!d.id.isEmpty() && !"carro".equals(d.tipo) && !"busca".equals(d.tipo)) {
                    destino.put("id", d.id);
                }
                if (fx != null) {
                    destino.put("lat0", fx.lat);
                    destino.put("lng0", fx.lng);
                }
                aoDestino.accept(destino);
            } catch (Exception e) {
                CarroDiag.excecao("destino ao app", e);
            }
        }
        comecar(app, d);
    }

    private static void comecar(final Context ctx, final RegrasNoCarro.Destino d) {
        // Every later step compares this generation with the current one. A new choice, sair() or
        // oAppAssumiu() bumps it, so a route still being built drops out silently instead of
        // starting.
        final int minha = ++geracao;
        // Names longer than 40 characters are cut to 40 and get an ellipsis, so the status line
        // stays short.
        final String nome = d.nome.length() > 40 ? d.nome.substring(0, 40) + "…" : d.nome;
        CarroEstado.status("Montando a rota até " + nome + "…");

        new Thread(() -> {
            try {
                NavGratisNoCarro.Vez vez = NavGratisNoCarro.iniciar(ctx);
                // Checked again after the quota call, because a newer choice may have come in
                // while it ran.
                if (minha != geracao) return;
                if (vez == null) { // gratis e sem limite sobrando
                    acabou(minha);
                    return;
                }

                // Espera a posicao inicial do GPS.
                double[] origem = posicao();
                long limite = System.currentTimeMillis() + ESPERA_GPS_MS;
                // Polls every 500 ms for up to ESPERA_GPS_MS (20 s, about 40 tries). It stops
                // early if this build has been superseded.
                while (origem == null && System.currentTimeMillis() < limite && minha == geracao) {
                    CarroEstado.status("Procurando o sinal do GPS…");
                    Thread.sleep(500);
                    origem = posicao();
                }
                if (minha != geracao) return;
                if (origem == null) {
                    falhou(minha, "Sem o sinal do GPS. Tente de novo em instantes.");
                    return;
                }
                CarroEstado.status("Montando a rota até " + nome + "…");

                Extrapolador.Fixo fixo = PosicaoNativa.ultimo();
                // The heading is used only when the fix has one and the speed is at least 1.5 m/s
                // (5.4 km/h). Otherwise the heading is 0 and temRumo is false.
                boolean temRumo = fixo != null && fixo.temRumo && fixo.velMs >= 1.5f;
                double rumo = temRumo ? fixo.rumo : 0;
                double[] alvos = RegrasNoCarro.alvosDe(d);

                // O nosso roteador primeiro, o OSRM so se ele nao responder.
                RecalculoNativo.Rota nova = null;
                try {
                    String json = RecalculoNoCarro.pedirAoNosso(ctx, origem[0], origem[1], temRumo, rumo, alvos);
                    nova = RecalculoNoCarro.ler(json, false);
                } catch (Exception e) {
                    CarroDiag.registrar("carro: o nosso roteador falhou (" + e.getMessage() + "); OSRM de reserva");
                }
                // The fallback runs only when the first router gave nothing and this build is
                // still the current one.
                if (nova == null && minha == geracao) {
                    try {
                        String j = RecalculoNoCarro.pedirAoOsrm(origem[0], origem[1], temRumo, rumo, alvos);
                        nova = RecalculoNoCarro.ler(j, false);
                    } catch (Exception e) {
                        CarroDiag.registrar("carro: o OSRM também falhou (" + e.getMessage() + ")");
                    }
                }
                if (minha != geracao) return;
                // A route line with fewer than 4 values is treated as a failure, the same as no
                // route.
                if (nova == null || nova.linha.length < 4) {
                    falhou(minha, "Não deu para montar a rota agora. Tente de novo.");
                    return;
                }

                iniciar(ctx, nova, alvos, d, origem[0], origem[1], rumo, vez);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                CarroDiag.excecao("navegação do carro", e);
                falhou(minha, "Não deu para montar a rota agora. Tente de novo.");
            }
        }, "beerota-rota-do-carro").start();
    }

    /**
     * A posicao para comecar: o ultimo fixo nativo, se tiver menos de um minuto;
     * senao, a posicao guardada no {@link CarroEstado}, se houver.
     */
    private static double[] posicao() {
        Extrapolador.Fixo fx = PosicaoNativa.ultimo();
        // A native fix counts only while it is under 60 s old. Otherwise the stored position is
        // used, and if there is none the result is null.
        if (fx != null && System.currentTimeMillis() - fx.em < 60000) {
            return new double[] { fx.lat, fx.lng };
        }
        CarroEstado.Dados d = CarroEstado.atual();
        if (d.temPos) return new double[] { d.lat, d.lng };
        return null;
    }

    private static void acabou(int minha) {
        CarroDiag.registrar("carro: as navegações grátis acabaram; não navega");
        String msg = "Suas 3 navegações grátis acabaram.\nContinue com o plano Pro.";
        CarroEstado.status(msg);
        if (CarroAjustes.voz) falar("Suas três navegações grátis acabaram. Continue com o plano Pro.");
        // After 12 s the message is cleared, but only if no newer choice was made and no
        // navigation is running.
        principal.postDelayed(() -> { if (minha == geracao && !ativa) CarroEstado.status(""); }, 12000);
    }

    /**
     * O GPS andou: se a navegacao em curso avancou o bastante, gasta um item da cota.
     */
    static void andou(CarroEstado.Dados d) {
        NavGratisNoCarro.Vez v = vez;
        if (!ativa || v == null || d == null) return;
        // Zero or negative readings are ignored. Only the smallest remaining distance counts, so
        // backing off never reduces progress. For example, a start of 5000 m and a minimum of 3200
        // m gives feitos = 1800.
        if (d.restanteM > 0) menorRestante = Math.min(menorRestante, d.restanteM);
        int feitos = restanteInicial - menorRestante;
        if (GratisNoCarro.deveContar(v.pro, contado, feitos, System.currentTimeMillis() - inicioMs)) {
            // Set before the thread starts, so each route spends at most one quota item.
            contado = true;
            final Context ctx = contexto;
            if (ctx != null) {
                // The count runs on its own thread, so the GPS callback is not held while it
                // works.
                new Thread(() -> NavGratisNoCarro.contar(ctx, v), "beerota-gratis-carro").start();
            }
        }
    }

    private static void falhou(int minha, String msg) {
        if (minha != geracao) return;
        CarroEstado.status(msg);
        if (CarroAjustes.voz) falar(msg);
        // The message is cleared after 8 s under the same conditions as in acabou().
        principal.postDelayed(() -> { if (minha == geracao && !ativa) CarroEstado.status(""); }, 8000);
    }

    /**
     * Coloca a rota no motor e o manda assumir.
     */
    private static void iniciar(Context ctx, RecalculoNativo.Rota rota, double[] alvos, RegrasNoCarro.Destino d,
                                double lat, double lng, double rumo, NavGratisNoCarro.Vez v) throws Exception {
        // Pedimos a conta ao motor para sair com a primeira fala e a primeira manobra ja certas.
        RecalculoNativo.Situacao s = RecalculoNativo.situacao(rota, lat, lng);

        JSONObject snapshot = new JSONObject();
        snapshot.put("ativo", true);
        snapshot.put("lat", lat).put("lng", lng).put("rumo", rumo).put("vel", 0);
        JSONArray linha = new JSONArray();
        // The engine's line is preferred when it answered. Otherwise the raw route line is used.
        double[] geom = (s != null) ? s.linha : rota.linha;
        for (double ponto : geom) linha.put(ponto);
        snapshot.put("linha", linha);
        snapshot.put("destino", new JSONObject()
            .put("lat", alvos[alvos.length - 2]).put("lng", alvos[alvos.length - 1]));
        int restanteM = (s != null) ? s.restanteM : (int) Math.round(rota.distanciaM);
        int restanteS = (s != null) ? s.restanteS : (int) Math.round(rota.duracaoS);
        snapshot.put("restanteM", restanteM).put("restanteS", restanteS)
            .put("chegadaMs", System.currentTimeMillis() + restanteS * 1000L);
        if (s != null && s.proxima != null) {
            snapshot.put("rua", s.proxima.rua).put("tipo", s.proxima.tipo)
                    .put("mod", s.proxima.mod).put("ateManobra", s.ateManobra);
        }
        snapshot.put("voz", CarroAjustes.voz);

        // The counters are reset before ativa becomes true. That way andou() never sees an active
        // route with the previous route's counters.
        vez = v;
        contado = false;
        inicioMs = System.currentTimeMillis();
        restanteInicial = restanteM;
        menorRestante = restanteM;
        ativa = true;

        CarroEstado.comecarDoCarro(snapshot);
        RecalculoNoCarro.instalar(rota, alvos, lat, lng);

        CarroEstado.status("");
        CarroDiag.registrar("carro: navegação começada pelo carro (" + rota.manobras.size()
            + " manobras, " + Math.round(rota.distanciaM) + " m)");

        if (CarroAjustes.voz) {
            String rotulo = RegrasNoCarro.distancia(rota.distanciaM).replace(" km", " quilômetros").replace(" m", " metros");
            falar("Rota até " + d.nome + ", " + rotulo + ".");
            // The first spoken instruction starts from the engine's progress, or from 0 when the
            // engine gave no answer.
            falar(RecalculoNativo.primeiraFala(rota, (s != null) ? s.progressoM : 0));
        }

        // A rota tambem entra no mapa do carro.
        try {
            MapaTiles.de(ctx).guardarRota("rota", rota.linha, true);
        } catch (Exception ignorado) {}

        // Pushes an update right away, so the screen shows the new route without waiting for the
        // next fix.
        CarroEstado.gpsAndou();
    }

    /** A rota acabou: o destino foi alcancado. */
    static void chegou() {
        if (!ativa) return;
        CarroDiag.registrar("carro: chegou ao destino (navegação do carro)");
        if (CarroAjustes.voz) falar("Você chegou ao destino.");
        limparMapa();
        CarroEstado.encerrar();
    }

    /**
     * O motorista saiu da navegacao do carro.
     */
    static void sair() {
        geracao++; // uma montagem de rota em curso para por aqui, mesmo antes de comecar
        if (!ativa) { CarroEstado.status(""); return; }
        CarroDiag.registrar("carro: saiu da navegação do carro");
        limparMapa();
        CarroEstado.encerrar();
    }

    /**
     * O app assumiu a navegacao: a do carro para, sem encerrar o estado nem limpar o mapa.
     */
    static void oAppAssumiu() {
        // Stops any build in progress. Unlike sair(), this leaves the state and the map as they
        // are.
        geracao++;
        if (ativa) CarroDiag.registrar("carro: o app assumiu a navegação");
        ativa = false;
        vez = null;
        CarroEstado.status("");
    }

    /**
     * Esquece o estado: o service acaba, e o proximo nao deve nascer achando que uma
     * navegacao ainda esta em curso.
     */
    static void esquecer() {
        // The generation is not bumped here, so a build already in progress can still finish.
        ativa = false;
        vez = null;
    }

    /** Tira a rota do mapa do carro. */
    private static void limparMapa() {
        Context ctx = contexto;
        if (ctx != null) {
            try {
                MapaTiles.de(ctx).limparRota("rota");
            } catch (Exception ignorado) {}
        }
    }

    /** Voz pelo motor nativo, sem depender do WebView. */
    private static void falar(String texto) {
        Context ctx = contexto;
        if (ctx == null || texto == null || texto.isEmpty()) return;
        VozNavegacao.de(ctx).falar(texto);
    }
}
