/*
 * Draws speed, limit and the next maneuver on the first non-main presentation display through a
 * Presentation whose view repaints itself every 250 ms from CarroEstado.atual(). ligar and
 * desligar are synchronized on the class and share tela and ligado. ligar does nothing while
 * ligado is set, and a system dismissal clears both fields so a later ligar can try again. Errors
 * thrown by the system are logged through CarroDiag.registrar rather than rethrown, as is the
 * display list at the start of each attempt.
 */
package br.com.garvavo.beerota.carro;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

// Desenha velocidade, limite e manobra numa segunda tela pública do carro,
// por um Presentation, quando o sistema deixa.
public final class ClusterDireto {
    private ClusterDireto() {}

    /**
     * tela is only touched under the class lock. ligado is volatile so it can be read from
     * any thread.
     */
    private static Presentation tela; private static volatile boolean ligado;

    public static synchronized void ligar(Activity activity) {
        // Returns silently when already on or without an activity, so repeated calls never stack a
        // second presentation.
        if (ligado || activity == null) return;
        try {
            CarroDiag.registrar("painel: telas = " + resumoDasTelas(activity));
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            // A primeira tela de apresentação que não seja a principal.
            Display alvo = null;
            // Only presentation-category displays are candidates, and DEFAULT_DISPLAY is skipped,
            // so the main screen is never taken over.
            for (Display d : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                if (d.getDisplayId() != Display.DEFAULT_DISPLAY) { alvo = d; break; }
            }
            if (alvo == null) { CarroDiag.registrar("painel: nenhuma segunda tela pública (o carro reserva o painel ao sistema)"); return; }
            Presentation p = new Presentation(activity, alvo) {
                @Override protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // Keeps the secondary screen awake for as long as the panel is shown.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setContentView(new PainelView(getContext()));
                }
            };
            // Dismissed by the system (display gone): the next ligar tries again.
            p.setOnDismissListener(x -> { synchronized (ClusterDireto.class) { if (tela == p) { tela = null; ligado = false; } } });
            // The fields are set only after show() returns; if show throws, the catch logs it and
            // both stay cleared, so the next ligar retries. The tela == p check in the listener
            // stops an older presentation's dismissal from clearing a newer one.
            p.show(); tela = p; ligado = true;
            CarroDiag.registrar("painel: desenhando na tela " + alvo.getDisplayId() + " (" + alvo.getName() + ")");
        } catch (RuntimeException e) {
            // Logs the exception's class and message so the diary shows why the car refused the
            // second screen.
            CarroDiag.registrar("painel: o carro não deixou desenhar na segunda tela (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        }
    }

    public static synchronized void desligar() {
        // A failing dismiss is ignored so the fields below are always reset.
        try { if (tela != null) tela.dismiss(); } catch (RuntimeException ignorado) {}
        tela = null; ligado = false;
    }

    // Diagnóstico: as telas que o carro expõe, com id, nome, tamanho e flags.
    public static String resumoDasTelas(Context context) {
        StringBuilder s = new StringBuilder();
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Lists every display, not just presentation ones, joined by " | ", for example "0
            // Name 1920x1080 | 2 Other 1280x480 [apresentação]".
            for (Display d : dm.getDisplays()) {
                Point real = new Point();
                d.getRealSize(real);
                if (s.length() > 0) s.append(" | ");
                s.append(d.getDisplayId()).append(' ').append(d.getName()).append(' ')
                    .append(real.x).append('x').append(real.y)
                    .append((d.getFlags() & Display.FLAG_PRESENTATION) != 0 ? " [apresentação]" : "")
                    .append((d.getFlags() & Display.FLAG_PRIVATE) != 0 ? " [privada]" : "");
            }
        } catch (RuntimeException e) { s.append("sem lista: ").append(e.getMessage()); }
        return s.toString();
    }

    static final class PainelView extends View {
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
        PainelView(Context c) { super(c); setBackgroundColor(0xFF000000); }

        /**
         * The runnable only invalidates; each onDraw schedules the next one, and removeCallbacks
         * before postDelayed keeps at most one pending.
         */
        private final Runnable repinta = new Runnable() { @Override public void run() { invalidate(); } };

        @Override protected void onDraw(Canvas cnv) {
            super.onDraw(cnv);
            // A fresh snapshot is read on every frame; nothing pushes data into the view.
            final CarroEstado.Dados d = CarroEstado.atual();
            final int w = getWidth(), h = getHeight();
            float cx = w * 0.5f;

            // A velocidade, grande no centro.
            tinta.setTextAlign(Paint.Align.CENTER);
            tinta.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Red while over the limit, white otherwise; text at half the height fills the centre.
            tinta.setColor(d.excesso ? 0xFFFF5A4D : 0xFFFFFFFF);
            tinta.setTextSize(h * 0.50f);
            cnv.drawText(String.valueOf(d.vel), cx, h * 0.62f, tinta);
            tinta.setColor(0xFFB8B8BE);
            tinta.setTextSize(h * 0.10f);
            cnv.drawText("km/h", cx, h * 0.78f, tinta);

            // A placa do limite da via, à direita; o anel muda de cor quando o limite é estimado.
            final int limite = d.limite > 0 ? d.limite : d.limiteEst;
            // The official limit wins, and the estimate is used only when it is 0 or less; with
            // both 0 or less no sign is drawn.
            if (limite > 0) {
                float acx = w * 0.84f, acy = h * 0.5f, ar = h * 0.20f;
                tinta.setStyle(Paint.Style.FILL); tinta.setColor(0xFFFFFFFF);
                cnv.drawCircle(acx, acy, ar, tinta);
                tinta.setStyle(Paint.Style.STROKE); tinta.setStrokeWidth(ar * 0.24f);
                // Dark red ring for an official limit, muted brown for an estimated one.
                tinta.setColor(d.limite > 0 ? 0xFFB3301A : 0xFF8A5A52);
                cnv.drawCircle(acx, acy, ar * 0.88f, tinta);
                tinta.setStyle(Paint.Style.FILL);
                tinta.setColor(0xFF111111);
                tinta.setTextSize(ar * 0.95f);
                cnv.drawText(String.valueOf(limite), acx, acy + ar * 0.33f, tinta);
            }

            // A manobra, à esquerda, só com rota ativa.
            if (!d.ativo || d.recalculando) {
                // Without a route and not recalculating, "beeRota" appears only when livre is
                // false; otherwise the left side stays empty.
                if (d.recalculando) {
                    tinta.setColor(0xFFF2A541);
                    tinta.setTextSize(h * 0.12f);
                    cnv.drawText("Recalculando…", w * 0.17f, h * 0.55f, tinta);
                } else if (!d.livre) {
                    tinta.setColor(0xFF8A8A90);
                    tinta.setTextSize(h * 0.10f);
                    cnv.drawText("beeRota", w * 0.17f, h * 0.55f, tinta);
                }
                // Still schedules the repaint before returning, so the panel keeps refreshing
                // while idle.
                removeCallbacks(repinta); postDelayed(repinta, 250);
                return;
            }
            tinta.setColor(0xFFF2A541);
            tinta.setTextSize(h * 0.26f);
            // Abaixo de 950 m, em metros arredondados a dezenas (mínimo 10); acima, em km.
            String dist = d.ateManobra < 950
                ? Math.max(10, Math.round(d.ateManobra / 10f) * 10) + " m"
                : String.format(Locale.US, "%.1f km", d.ateManobra / 1000f);
            // Examples: 344 m gives round(34.4)=34, so "340 m"; 3 m rounds to 0 and is raised to
            // "10 m"; 1234 m gives "1.2 km", with Locale.US forcing a dot.
            cnv.drawText(dist, w * 0.17f, h * 0.5f, tinta);
            tinta.setColor(0xFFFFFFFF);
            tinta.setTextSize(h * 0.11f);
            String rua = d.rua == null ? "" : d.rua;
            // Street names longer than 22 characters are cut; a null name draws as empty.
            if (rua.length() > 22) rua = rua.substring(0, 22);
            cnv.drawText(rua, w * 0.17f, h * 0.68f, tinta);

            removeCallbacks(repinta); postDelayed(repinta, 250);
        }
    }
}
