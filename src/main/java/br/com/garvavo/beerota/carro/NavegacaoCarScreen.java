/*
 * Android Auto screen that shows the route map as a NavigationTemplate and keeps the car host in
 * step with the shared navigation state. When the screen is created, it hooks the map to the car
 * surface, registers for NavigationManager callbacks, starts native positioning and subscribes to
 * CarroEstado. Each state change arrives in mudou, which posts work to the main thread:
 * sincronizar reports start, end and trip updates to the host, host alerts ask about radars and
 * show group help, and the RC command screen is pushed or popped. A screen key limits template
 * rebuilds to real visible changes, at most about once per second, and onGetTemplate builds the
 * template from CarroEstado.atual(). When the screen is destroyed, this is undone in reverse and
 * any navigation still open is ended.
 */
package br.com.garvavo.beerota.carro;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import br.com.garvavo.beerota.R;

import java.util.TimeZone;

/** A tela da rota no carro, com o NavigationTemplate com ou sem rota ativa. O aviso grave do
 *  grupo e a pergunta do radar aparecem como alertas do host por cima do mapa. */
public class NavegacaoCarScreen extends Screen implements CarroEstado.Ouvinte {

    /** Manobra desenhada pelo host: desligada. */
    static final boolean MANOBRA_PELO_HOST = false;

    /**
     * Set as the surface callback in onCreate and stopped in onDestroy.
     */
    private final MapaCarro mapa;
    /**
     * mudou posts every host call and screen-stack change here so they run on the main looper.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreate; sincronizar returns early while it is unset.
     */
    private NavigationManager gerente;

    /**
     * chaveAtual is the key of the last built template; rcNaTela is the RC key whose screen was
     * pushed; ultimaAjuda and ultimaPergunta hold the last alert keys so the same alert is not
     * shown again on every state change.
     */
    private String chaveAtual = "", rcNaTela = "", ultimaAjuda = "", ultimaPergunta = "";
    /**
     * Time of the last immediate invalidate, the basis for the one-per-second limit.
     */
    private long ultimaTroca = 0L;
    /**
     * One shared Runnable instance so removeCallbacks can cancel a pending delayed invalidate.
     */
    private final Runnable invalidar = this::invalidate;
    /**
     * True between a navigationStarted and its navigationEnded, so neither is sent twice in a row.
     */
    private boolean navegando = false;

    public NavegacaoCarScreen(CarContext ctx) {
        super(ctx);
        mapa = new MapaCarro(ctx);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onCreate(@NonNull LifecycleOwner owner) {
                CarroDiag.sessao(true);
                // Liga o mapa à superfície do carro.
                getCarContext().getCarService(androidx.car.app.AppManager.class)
                    .setSurfaceCallback(mapa);
                gerente = getCarContext().getCarService(NavigationManager.class);
                // A stop request from the host takes the same path as the on-screen Sair button.
                gerente.setNavigationManagerCallback(new NavigationManagerCallback() {
                    // O host pede para encerrar a navegação: vale como o botão Sair.
                    @Override public void onStopNavigation() { CarroEstado.pedirSair(); }
                    @Override public void onAutoDriveEnabled() {}
                });
                PosicaoNativa.ligar(getCarContext());
                // The listener is registered before the state is cleaned and marked connected, so
                // changes caused by those calls reach mudou.
                CarroEstado.ouvir(NavegacaoCarScreen.this);
                CarroEstado.limparSeVelho();
                CarroEstado.conexao(true);
                // Brings the host up to date with any route already active before the first change
                // arrives.
                principal.post(() -> sincronizar(CarroEstado.atual()));
            }

            @Override public void onDestroy(@NonNull LifecycleOwner owner) {
                CarroDiag.sessao(false);
                CarroEstado.conexao(false);
                CarroEstado.parar(NavegacaoCarScreen.this);
                PosicaoNativa.desligar();
                mapa.parar();
                // Tells the host navigation is over, so it is not left navigating after the screen
                // is gone.
                if (navegando && gerente != null) {
                    try { gerente.navigationEnded(); } catch (Exception ignored) {}
                    navegando = false;
                }
            }
        });
    }

    @Override
    public void mudou(CarroEstado.Dados d) {
        // The host sync runs on every change; the checks below decide whether alerts, RC and the
        // template also change.
        principal.post(() -> sincronizar(d));

        // A pergunta do radar vira um alerta do host, por cima do mapa.
        if ((d.ativo || d.livre) && !d.pergunta.isEmpty() && !d.pergunta.equals(ultimaPergunta)) {
            ultimaPergunta = d.pergunta;
            // Copied into locals so the posted work uses the values of this change.
            String id = d.pergunta, tipo = d.perguntaTipo;
            principal.post(() -> perguntarRadar(id, tipo));
        }
        // Ajuda grave do grupo: alerta do host por 30s, com "Ir até ele" quando há posição.
        if (d.temGrupoAviso && d.grupoGrave && !d.grupoAvisoChave.isEmpty()
                && !d.grupoAvisoChave.equals(ultimaAjuda)) {
            ultimaAjuda = d.grupoAvisoChave;
            principal.post(() -> mostrarAjuda(d));
        }
        // RC: a tela de comando aparece sozinha quando o app do celular pede, e vai embora
        // sozinha quando deixam de pedir.
        if (!d.rcChave.isEmpty() && !d.rcChave.equals(rcNaTela)) {
            // Recorded before the push so a repeat of the same key does not stack a second screen;
            // the callback given to the screen clears it so that key can be shown again.
            rcNaTela = d.rcChave;
            principal.post(() -> getScreenManager().push(new RcComandoCarScreen(getCarContext(),
                d.rcChave, d.rcRotulo, d.rcQuem, d.rcGrave, () -> rcNaTela = "")));
        } else if (d.rcChave.isEmpty() && !rcNaTela.isEmpty()) {
            rcNaTela = "";
            principal.post(() -> {
                // Pops only when the RC command screen is on top, so a screen the user opened
                // above it is left alone.
                if (getScreenManager().getTop() instanceof RcComandoCarScreen)
                    getScreenManager().pop();
            });
        }

        // Só pede um novo template quando o que aparece na tela mudou, no máximo uma vez por
        // segundo.
        String chave = chaveDe(d);
        long agora = System.currentTimeMillis();
        // Changes within 1 s of the last invalidate wait for the rest of that second. chaveAtual is
        // only updated in onGetTemplate.
        if (!chave.equals(chaveAtual) && agora - ultimaTroca >= 1000L) {
            ultimaTroca = agora;
            principal.post(this::invalidate);
        } else if (!chave.equals(chaveAtual)) {
            // A change inside the second after the last invalidate replaces any pending delayed
            // one. With the last invalidate at 10 000 ms and this change at 10 400 ms, the rebuild
            // runs 600 ms later at 11 000 ms.
            principal.removeCallbacks(invalidar);
            principal.postDelayed(invalidar, ultimaTroca + 1000L - agora);
        }
    }

    /** Pergunta ao motorista, como alerta do host, se o radar (ou a lombada, ou a câmera) estava lá. */
    private void perguntarRadar(String id, String tipo) {
        try {
            boolean suportaAlerta = getCarContext().getCarAppApiLevel()
                >= androidx.car.app.versioning.CarAppApiLevels.LEVEL_5;
            // Host alerts need Car App API level 5; on older hosts the question is simply not
            // shown.
            if (!suportaAlerta) return;
            // "lombada" asks about a speed bump, any type starting with "semaforo" asks about a
            // camera, and everything else asks about a radar.
            String pergunta = "lombada".equals(tipo) ? "A lombada estava lá?"
                : tipo.startsWith("semaforo") ? "A câmera estava lá?" : "O radar estava lá?";
            // O host fecha o alerta sozinho depois de 9 s.
            androidx.car.app.model.Alert alerta = new androidx.car.app.model.Alert.Builder(
                    id.hashCode(), androidx.car.app.model.CarText.create(pergunta), 9000L)
                .addAction(new Action.Builder()
                    .setTitle("Sim").setOnClickListener(() -> responder(id, true)).build())
                .addAction(new Action.Builder()
                    .setTitle("Não").setOnClickListener(() -> responder(id, false)).build())
                .build();
            // The alert id is the question id's hash, which responder uses again to dismiss it.
            getCarContext().getCarService(androidx.car.app.AppManager.class).showAlert(alerta);
        }
        // Uma falha do host aqui não derruba a tela: só fica registrada.
        catch (RuntimeException e) { CarroDiag.excecao("pergunta do radar", e); }
    }

    private void responder(String id, boolean ok) {
        // The callback is read once into a local, so the null check and the call see the same
        // value.
        java.util.function.BiConsumer<String, Boolean> f = CarroEstado.aoPergunta;
        if (f != null) f.accept(id, ok);
        try {
            // Closes the alert after either answer instead of waiting for the 9 s timeout.
            getCarContext().getCarService(androidx.car.app.AppManager.class)
                .dismissAlert(id.hashCode());
        } catch (RuntimeException ignored) {}
    }

    /** Mantém o NavigationManager do host a par: início e fim da navegação e a viagem atual. */
    private void sincronizar(CarroEstado.Dados d) {
        // No host manager yet, before onCreate.
        if (gerente == null) return;
        try {
            // Start and end are sent only when the state's active flag and navegando disagree.
            if (d.ativo && !navegando) { gerente.navigationStarted(); navegando = true; }
            else if (!d.ativo && navegando) { gerente.navigationEnded(); navegando = false; }
            // Durante o recálculo não manda viagem.
            if (d.ativo && navegando && !d.recalculando) {
                // Trips are sent only while active and not recalculating, so the host keeps the
                // last trip during a recalculation.
                gerente.updateTrip(viagem(d));
            }
        } catch (Exception ignored) {}
    }

    private Trip viagem(CarroEstado.Dados d) {
        TravelEstimate chegada = estimativa(d.restanteM, d.restanteS, d.chegadaMs);
        // Time to the maneuver assumes 10 m/s. For example, 250 m gives 25 s, and anything under
        // 20 m gives the 1 s minimum; the maneuver's arrival is now plus that time.
        int voltaS = Math.max(1, d.ateManobra / 10);
        TravelEstimate manobra = estimativa(d.ateManobra, voltaS, System.currentTimeMillis() + voltaS * 1000L);
        // Sem nome de rua, um rótulo genérico.
        String viaAtual = d.rua != null && !d.rua.isEmpty() ? d.rua : "Siga a rota";
        return new Trip.Builder()
            .addDestination(new Destination.Builder().setName("Destino").build(), chegada)
            .addStep(passo(d.rua, d.tipo, d.mod), manobra)
            .setCurrentRoad(viaAtual)
            .setLoading(false)
            .build();
    }

    private static TravelEstimate estimativa(int m, int s, long chegadaMs) {
        // A chegadaMs of zero or less falls back to the current time, and remaining time is at
        // least 1 s.
        return new TravelEstimate.Builder(distancia(m),
                DateTimeWithZone.create(chegadaMs > 0 ? chegadaMs : System.currentTimeMillis(),
                        TimeZone.getDefault()))
            .setRemainingTimeSeconds(Math.max(1, s))
            .build();
    }

    private static Step passo(String rua, String tipo, String mod) {
        // The same generic label as the trip's current road when there is no street name.
        String nome = rua != null && !rua.isEmpty() ? rua : "Siga a rota";
        Maneuver.Builder man = new Maneuver.Builder(tipoDaManobra(tipo, mod));
        return new Step.Builder(nome).setManeuver(man.build()).setRoad(nome).build();
    }

    private static Distance distancia(int m) {
        // Below 950 m, the value is rounded to 10 m with a 10 m floor: 437 m gives 440 m, 3 m
        // gives 10 m, and 949 m gives 950 m. From 950 m up to 10 km it is shown as km with one
        // decimal (950 m gives 1.0 km, 3 456 m gives 3.5 km), and above that as whole km (12 345 m
        // gives 12 km).
        if (m < 950) return Distance.create(Math.max(10, Math.round(m / 10f) * 10), Distance.UNIT_METERS);
        double km = m / 1000.0;
        if (km < 10) return Distance.create(Math.round(km * 10) / 10.0, Distance.UNIT_KILOMETERS_P1);
        return Distance.create(Math.round(km), Distance.UNIT_KILOMETERS);
    }

    /** Chave do que aparece na tela: distâncias arredondadas, minuto de chegada, a manobra e os
     *  botões. O template só é refeito quando a chave muda. */
    private static String chaveDe(CarroEstado.Dados d) {
        // Without a route, the key depends only on free or stopped, the group flag and whether RC
        // ids exist, so position changes do not rebuild the template.
        if (!d.ativo) return (d.livre ? "livre" : "parado")
            + (d.grupoAtivo ? "|grupo" : "") + (d.rcIds.length > 0 ? "|rc" : "");
        // Remaining distance enters in 100 m steps and arrival time in whole minutes, so small
        // movements keep the same key.
        return d.recalculando + "|" + arredondar(d.ateManobra) + "|" + d.rua + "|" + d.tipo
            + "|" + d.mod + "|" + (d.temDepois ? d.depoisRua + d.depoisTipo + d.depoisMod : "")
            + "|" + (d.restanteM / 100) + "|" + (d.chegadaMs / 60000)
            + (d.grupoAtivo ? "|grupo" : "") + (d.rcIds.length > 0 ? "|rc" : "");
    }

    private static int arredondar(int m) {
        // Uses the same 10 m rounding as distancia below 950 m and 100 m steps above it. For
        // example, 1 234 m gives 1 200 m, which matches the 0.1 km display up to 10 km.
        return m < 950 ? Math.max(10, Math.round(m / 10f) * 10) : (m / 100) * 100;
    }

    @NonNull @Override
    public Template onGetTemplate() {
        CarroEstado.Dados d = CarroEstado.atual();
        // Updated here rather than in mudou, so mudou compares against what was last actually
        // built.
        chaveAtual = chaveDe(d);
        if (!d.ativo) {
            try {
                return new NavigationTemplate.Builder()
                    .setActionStrip(faixaSemRota(d))
                    .setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build())
                    .setPanModeListener(on -> {})
                    .build();
            } catch (RuntimeException e) {
                // Sem o mapa, cai na lista de destinos.
                CarroDiag.excecao("mapa sem rota", e);
                // If building the map template fails, the destinations list is shown instead, so
                // the host still gets a template.
                return DestinosCarScreen.lista(this, Action.APP_ICON);
            }
        }

        NavigationTemplate.Builder b = new NavigationTemplate.Builder();
        TravelEstimate.Builder rodape = new TravelEstimate.Builder(distancia(d.restanteM),
                DateTimeWithZone.create(d.chegadaMs > 0 ? d.chegadaMs : System.currentTimeMillis(),
                        TimeZone.getDefault()));
        // The footer shows at least 60 s remaining, while the trip estimate allows 1 s.
        rodape.setRemainingTimeSeconds(Math.max(60, d.restanteS));

        Action sair = new Action.Builder()
            .setTitle("Sair")
            .setOnClickListener(CarroEstado::pedirSair)
            .build();

        return b
            .setDestinationTravelEstimate(rodape.build())
            .setActionStrip(faixa(d, sair))
            .setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build())
            .setPanModeListener(on -> {})
            .build();
    }

    private ActionStrip faixa(CarroEstado.Dados d, Action sair) {
        // Botões da rota: (RC ou engrenagem) + [Grupo] + [Sair].
        ActionStrip.Builder b = new ActionStrip.Builder();
        // With a route the strip has two or three actions: RC or gear, Grupo when the group is
        // active, then Sair.
        b.addAction(engrenagemOuRc(d));
        if (d.grupoAtivo) b.addAction(grupo());
        b.addAction(sair);
        return b.build();
    }

    private ActionStrip faixaSemRota(CarroEstado.Dados d) {
        // Sem rota: Buscar + Destinos (+ engrenagem/RC + Grupo). Sem "Sair" (não há rota para encerrar).
        ActionStrip.Builder b = new ActionStrip.Builder();
        // Without a route there are up to four actions: Buscar, Destinos, RC or gear, and Grupo.
        b.addAction(new Action.Builder()
            .setTitle("Buscar")
            .setIcon(DestinosCarScreen.icone(getCarContext(), R.drawable.ic_buscar))
            .setOnClickListener(() -> getScreenManager().push(new BuscaCarScreen(getCarContext())))
            .build());
        b.addAction(new Action.Builder()
            .setTitle("Destinos")
            .setIcon(DestinosCarScreen.icone(getCarContext(), R.drawable.ic_destinos))
            .setOnClickListener(() -> getScreenManager().push(new DestinosCarScreen(getCarContext())))
            .build());
        b.addAction(engrenagemOuRc(d));
        if (d.grupoAtivo) b.addAction(grupo());
        return b.build();
    }

    private Action engrenagemOuRc(CarroEstado.Dados d) {
        // The RC button replaces the gear whenever any RC id is present, so settings cannot be
        // opened from this strip while RC ids exist.
        if (d.rcIds.length > 0)
            return new Action.Builder().setTitle("RC").setOnClickListener(() ->
                getScreenManager().push(new RcCarScreen(getCarContext()))).build();
        return engrenagem();
    }

    private Action grupo() {
        return new Action.Builder().setTitle("Grupo").setOnClickListener(() ->
            getScreenManager().push(new GrupoCarScreen(getCarContext()))).build();
    }

    /** "Precisa de ajuda" chega como alerta do host: aparece sobre a rota com o aviso e, se há
     *  posição, a opção de ir até a pessoa. Em host com API abaixo do nível 5 não aparece. */
    private void mostrarAjuda(CarroEstado.Dados d) {
        try {
            if (getCarContext().getCarAppApiLevel() < androidx.car.app.versioning.CarAppApiLevels.LEVEL_5) return;
            String quem = d.grupoAvisoQuem.isEmpty() ? "Alguém do grupo" : d.grupoAvisoQuem;
            // "problema" gets its own title; every other type reads as a request for help.
            String titulo = "problema".equals(d.grupoAvisoTipo)
                ? quem + " está com problema" : quem + " precisa de ajuda";
            // Built from the help key and reused by both buttons to dismiss this alert.
            final int id = ("ajuda" + d.grupoAvisoChave).hashCode();
            androidx.car.app.model.Alert.Builder a = new androidx.car.app.model.Alert.Builder(
                    id, androidx.car.app.model.CarText.create(titulo), 30000L)
                .setSubtitle(androidx.car.app.model.CarText.create(d.grupoTexto));
            if (d.grupoAvisoTemPos) {
                // Copied into final locals so the click uses the position from when the alert was
                // shown.
                final String idP = d.grupoAvisoId; final String nomeP = quem;
                final double la = d.grupoAvisoLat, lo = d.grupoAvisoLng;
                a.addAction(new Action.Builder().setTitle("Ir até ele").setOnClickListener(() -> {
                    // The callback is read once; if it is null, the button only closes the alert.
                    java.util.function.Consumer<org.json.JSONObject> f = CarroEstado.aoGrupoIr;
                    if (f != null) try {
                        f.accept(new org.json.JSONObject().put("id", idP).put("nome", nomeP)
                            .put("lat", la).put("lng", lo));
                    } catch (org.json.JSONException ignored) {}
                    try { getCarContext().getCarService(androidx.car.app.AppManager.class).dismissAlert(id); }
                    catch (RuntimeException ignored) {}
                }).build());
            }
            a.addAction(new Action.Builder().setTitle("OK").setOnClickListener(() -> {
                try { getCarContext().getCarService(androidx.car.app.AppManager.class).dismissAlert(id); }
                catch (RuntimeException ignored) {}
            }).build());
            // Lasts 30 s unless a button dismisses it first.
            getCarContext().getCarService(androidx.car.app.AppManager.class).showAlert(a.build());
        } catch (RuntimeException e) { CarroDiag.excecao("ajuda do grupo", e); }
    }

    private Action engrenagem() {
        return new Action.Builder()
            .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                R.drawable.ic_engrenagem)).build())
            .setOnClickListener(() -> getScreenManager().push(new AjustesCarScreen(getCarContext())))
            .build();
    }

    /** Tipo de manobra do Android Auto a partir do tipo e do modificador da instrução. */
    static int tipoDaManobra(String tipo, String mod) {
        // Null type or modifier counts as empty, so the method always returns a maneuver type.
        String t = tipo == null ? "" : tipo;
        String m = mod == null ? "" : mod;
        boolean esq = m.contains("left");
        boolean dir = m.contains("right");
        // Order matters: arrival and departure win over any modifier, roundabouts always map to
        // counter-clockwise entry, and a "uturn" modifier is always a left U-turn.
        if (t.equals("arrive")) return Maneuver.TYPE_DESTINATION;
        if (t.equals("depart")) return Maneuver.TYPE_DEPART;
        // Rotatória.
        if (t.contains("roundabout") || t.contains("rotary")) return Maneuver.TYPE_ROUNDABOUT_ENTER_CCW;
        if (m.equals("uturn")) return Maneuver.TYPE_U_TURN_LEFT;
        // Fork, merge and off-ramp use contains, so "slight left" with "fork" gives a left fork.
        // Without a side, a fork or off-ramp falls back to straight, and a merge to unspecified
        // side.
        if (t.equals("fork")) return esq ? Maneuver.TYPE_FORK_LEFT : dir ? Maneuver.TYPE_FORK_RIGHT : Maneuver.TYPE_STRAIGHT;
        if (t.equals("merge")) return esq ? Maneuver.TYPE_MERGE_LEFT : dir ? Maneuver.TYPE_MERGE_RIGHT : Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED;
        if (t.contains("off ramp")) return esq ? Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT : dir ? Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT : Maneuver.TYPE_STRAIGHT;
        // Plain turns need an exact modifier. For example, "turn" with "slight right" gives a
        // slight right turn, and an unknown modifier gives straight.
        if (m.equals("sharp left")) return Maneuver.TYPE_TURN_SHARP_LEFT;
        if (m.equals("sharp right")) return Maneuver.TYPE_TURN_SHARP_RIGHT;
        if (m.equals("slight left")) return Maneuver.TYPE_TURN_SLIGHT_LEFT;
        if (m.equals("slight right")) return Maneuver.TYPE_TURN_SLIGHT_RIGHT;
        if (m.equals("left")) return Maneuver.TYPE_TURN_NORMAL_LEFT;
        if (m.equals("right")) return Maneuver.TYPE_TURN_NORMAL_RIGHT;
        return Maneuver.TYPE_STRAIGHT;
    }
}
