package androidx.car.app.testing;

import androidx.car.app.AppManager;
import androidx.car.app.HostDispatcher;
import androidx.car.app.model.Alert;

import java.util.ArrayList;
import java.util.List;

/** O AppManager do host de testes guardando também os alertas mostrados e fechados. */
public final class AlertasDeTeste extends TestAppManager {
    public final List<Alert> mostrados = new ArrayList<>();
    public final List<Integer> fechados = new ArrayList<>();

    private AlertasDeTeste(TestCarContext c, HostDispatcher h) { super(c, h); }

    public static AlertasDeTeste em(TestCarContext c) {
        HostDispatcher h = new HostDispatcher();
        h.setCarHost(c.getFakeHost().getCarHost());
        AlertasDeTeste a = new AlertasDeTeste(c, h);
        c.overrideCarService(AppManager.class, a);
        return a;
    }

    @Override
    public void showAlert(Alert alerta) { mostrados.add(alerta); }

    @Override
    public void dismissAlert(int id) { fechados.add(id); }
}
