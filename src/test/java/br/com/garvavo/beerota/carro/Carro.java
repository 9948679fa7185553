/*
 * Acts as the Android Auto host in tests. The constructor builds a TestCarContext with a
 * handshake, hooks AlertasDeTeste to it and starts BeeRotaCarService through Robolectric. It then
 * creates a session for the given intent and moves both the session and the car context lifecycle
 * to RESUMED before draining the main looper. Tests then read the top screen's template and click
 * its actions and rows through the static helpers, which idle after each click so the next
 * template() call sees the result. fechar takes both lifecycles to DESTROYED.
 */
package br.com.garvavo.beerota.carro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.AlertasDeTeste;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** O host do Android Auto nos testes: abre a sessão do BeeRotaCarService e toca na tela. */
final class Carro {
    final TestCarContext contexto;
    final AlertasDeTeste alertas;
    final SessionController sessao;

    private Carro(Intent intent) {
        contexto = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // Os alertas do host pedem a API 5 do carro.
        contexto.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", 7));
        alertas = AlertasDeTeste.em(contexto);
        BeeRotaCarService servico = Robolectric.setupService(BeeRotaCarService.class);
        servico.createHostValidator();
        // abrir() passes an empty Intent, while abrir(intent) passes a navigation request straight
        // into the session.
        sessao = new SessionController(servico.onCreateSession(), contexto, intent);
        sessao.moveToState(Lifecycle.State.RESUMED);
        // O host leva as telas junto com a sessão.
        contexto.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
        // Draining the looper here lets the first screen be pushed before any test reads topo().
        idle();
    }

    static Carro abrir() { return new Carro(new Intent()); }

    static Carro abrir(Intent intent) { return new Carro(intent); }

    /**
     * Teardown runs in the reverse order of opening: first the screens' lifecycle, then the
     * session.
     */
    void fechar() {
        contexto.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.DESTROYED);
        sessao.moveToState(Lifecycle.State.DESTROYED);
        idle();
    }

    /**
     * This runs only the tasks already due and never advances the clock, so delayed work stays
     * pending.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    TestScreenManager telas() { return contexto.getCarService(TestScreenManager.class); }

    TestNavigationManager navegacao() { return contexto.getCarService(TestNavigationManager.class); }

    Screen topo() { return telas().getTop(); }

    /**
     * onGetTemplate is called anew on every use, so the result reflects the current state. A
     * template held in a variable is a snapshot, but its click delegates still reach the screen.
     */
    Template template() { return topo().onGetTemplate(); }

    static String texto(CarText t) { return t == null ? "" : t.toString(); }

    /**
     * Actions without a title, which are icon-only, are listed as "(ícone)", so tests can name
     * them in expected lists and in acao.
     */
    static List<String> titulos(ActionStrip faixa) {
        List<String> r = new ArrayList<>();
        for (Action a : faixa.getActions()) r.add(a.getTitle() == null ? "(ícone)" : a.getTitle().toString());
        return r;
    }

    static List<String> linhas(ItemList lista) {
        List<String> r = new ArrayList<>();
        // Every item is cast to Row, so a list with any other kind of item fails with
        // ClassCastException.
        for (Object o : lista.getItems()) r.add(texto(((Row) o).getTitle()));
        return r;
    }

    static ItemList lista(Template t) { return ((ListTemplate) t).getSingleList(); }

    /**
     * This is a no-op completion callback, shared by every simulated click and search.
     */
    static final OnDoneCallback FEITO = new OnDoneCallback() {};

    /**
     * Idling after the click makes any screen push or state change it posted finish before the
     * test goes on.
     */
    static void tocar(Action a) { a.getOnClickDelegate().sendClick(FEITO); idle(); }

    static void tocar(Row r) { r.getOnClickDelegate().sendClick(FEITO); idle(); }

    /**
     * Returns the first action whose title, or "(ícone)", matches. On a miss, the error lists
     * every title that was there.
     */
    static Action acao(ActionStrip faixa, String titulo) {
        for (Action a : faixa.getActions()) {
            String t = a.getTitle() == null ? "(ícone)" : a.getTitle().toString();
            if (t.equals(titulo)) return a;
        }
        throw new AssertionError("sem a ação " + titulo + " em " + titulos(faixa));
    }

    static Row linha(Template t, String titulo) {
        for (Object o : lista(t).getItems())
            if (texto(((Row) o).getTitle()).equals(titulo)) return (Row) o;
        throw new AssertionError("sem a linha " + titulo + " em " + linhas(lista(t)));
    }
}
