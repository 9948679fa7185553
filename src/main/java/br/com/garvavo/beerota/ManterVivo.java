package br.com.garvavo.beerota;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.WebView;

/** Mantém a página viva enquanto navega: a visibilidade reportada
 *  (WebViewVivo.manterVisivel), a prioridade do renderer e um wake lock
 *  parcial com prazo. */
public final class ManterVivo {

    /**
     * Volatile because ligado() reads it without the lock.
     */
    private static volatile boolean ligado = false;
    private static PowerManager.WakeLock trava;
    // Teto da trava: expira em vez de drenar bateria se ninguém desligar.
    static final long PRAZO_TRAVA_MS = 30L * 60L * 1000L;
    // Prioridade do renderer antes de ligar, para restaurar ao desligar.
    private static int prioridadeAntes = -1;
    /**
     * Meaningful only while prioridadeAntes >= 0.
     */
    private static boolean dispensavelAntes = true;

    private ManterVivo() {}

    /** A página está navegando agora? */
    public static boolean ligado() { return ligado; }

    /** Liga o modo navegando: marca a visibilidade, opcionalmente sobe a
     *  prioridade do renderer (guardando a anterior na primeira vez) e
     *  opcionalmente segura a CPU com o wake lock por PRAZO_TRAVA_MS. */
    public static synchronized void ligar(Context ctx, WebView wv,
                                          boolean manterVisivel, boolean prioridadeAlta,
                                          boolean comWakeLock) {
        ligado = true;
        WebViewVivo.manterVisivel = manterVisivel;
        if (wv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prioridadeAlta) {
            // Saved only on the first raise, so repeated ligar calls keep the state from before
            // the first one, and desligar restores that.
            if (prioridadeAntes < 0) {
                prioridadeAntes = wv.getRendererRequestedPriority();
                dispensavelAntes = wv.getRendererPriorityWaivedWhenNotVisible();
            }
            // false means the priority is not waived when the page is hidden.
            wv.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        if (comWakeLock) {
            try {
                if (trava == null) {
                    PowerManager pm = (PowerManager) ctx.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                    trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beerota:navegando");
                    trava.setReferenceCounted(false); // desligou uma vez, já desliga
                }
                // Timed, so the lock expires on its own after PRAZO_TRAVA_MS.
                trava.acquire(PRAZO_TRAVA_MS);
            } catch (RuntimeException ignore) {}
        }
    }

    /** Desliga o modo navegando: volta a visibilidade, restaura a prioridade
     *  do renderer e solta a CPU. */
    public static synchronized void desligar(WebView wv) {
        ligado = false;
        WebViewVivo.manterVisivel = false;
        if (wv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prioridadeAntes >= 0) {
            wv.setRendererPriorityPolicy(prioridadeAntes, dispensavelAntes);
            // Reset so the next ligar saves a fresh priority.
            prioridadeAntes = -1;
        }
        // isHeld skips the release when the timeout already let the lock go.
        try { if (trava != null && trava.isHeld()) trava.release(); }
        catch (RuntimeException ignore) {}
    }
}
