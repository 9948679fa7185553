package br.com.garvavo.beerota;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView que se declara visível enquanto manterVisivel estiver ligado, para não ser pausada fora da vista.
 */
public class WebViewVivo extends CapacitorWebView {

    /**
     * Volatile so a change made on another thread is seen by the next visibility callback.
     */
    static volatile boolean manterVisivel;

    public WebViewVivo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While manterVisivel is on, VISIBLE is reported whatever the real state.
        super.onWindowVisibilityChanged(manterVisivel ? VISIBLE : visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Same override for view visibility, so neither path can report hidden.
        super.onVisibilityChanged(changedView, manterVisivel ? VISIBLE : visibility);
    }
}
