/*
 * Draws a moving navigation map onto the surface the car host supplies, repainting it on a
 * dedicated HandlerThread. The surface callbacks store the surface, size, density and visible area
 * under one lock, then start a frame loop that reschedules itself. Pinch and pan gestures change a
 * personal zoom and offset and post an immediate repaint. Each frame locks a canvas, reads the
 * current CarroEstado snapshot and paints layers in a fixed order: tiles, fog, terrain mesh, route
 * lines, street names, markers, the bee at the camera anchor, then the cards. prepararCamera must
 * run first, because the tile matrix and projetar both read the camera, scale and perspective
 * fields it sets.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import br.com.garvavo.beerota.R;
import br.com.garvavo.beerota.carro.mapa.CeuDoClima;
import br.com.garvavo.beerota.carro.mapa.Estilo;
import br.com.garvavo.beerota.carro.mapa.MapaTiles;
import br.com.garvavo.beerota.carro.mapa.Relevo;
import br.com.garvavo.beerota.carro.mapa.Relevo3dFundo;
import br.com.garvavo.beerota.carro.mapa.RelevoTiles;
import br.com.garvavo.beerota.carro.mapa.Rotulos;
import br.com.garvavo.beerota.carro.mapa.TileGeo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapaCarro implements SurfaceCallback {
    /**
     * ARGB colours shared by the cards, the weather icons, the alert markers and the rain
     * timeline.
     */
    private static final int VERDE = 0xFF3FB950, ROXO_CLARO = 0xFFB7A3FF, AZUL_CHUVA = 0xFF8EC1FF,
            NEVOA = 0xFF9C9CA1, TEMPO = 0xFF6A4BE0, AMBAR = 0xFFF2A541, ALERTA = 0xFFE4553B,
            GELO = 0xFFEDEDEF;
    /**
     * Bottom band, in dp, that esquerdaDoCartao keeps clear: a card whose bottom edge reaches into
     * the last 120 dp of the canvas height stays at the visible area's left edge instead of moving
     * to x = 0.
     */
    static final float CHEGADA_DO_HOST_DP = 120f;
    /**
     * A visible area whose left edge sits at least this many dp from the canvas edge is treated as
     * leaving a host column on the left (see colunaDoHost). At densidade 2 that means v.left ≥ 340
     * px.
     */
    static final float COLUNA_MINIMA_DP = 170f;

    /**
     * Fill colour of the alternative route and its balloon, and the dark text colour drawn on that
     * balloon.
     */
    static final int COR_AZUL = 0xFF6FA8FF, COR_AZUL_TEXTO = 0xFF06162B;
    private static final int CARTAO = 0xF71B1B1D, BORDA = 0xFF333336;

    /**
     * Turns the raw d.vel into the integer shown on the speed card in desenharAvisos.
     */
    private final Extrapolador.VelVisivel velVisivel = new Extrapolador.VelVisivel();
    private final Context contexto;
    private final MapaTiles tiles;
    /**
     * Every frame is drawn on this thread. laco posts both the regular loop and the extra repaints
     * that gestures trigger.
     */
    private final HandlerThread fio = new HandlerThread("mapa-carro");
    private Handler laco;
    /**
     * Guards superficie, largura, altura, densidade and visivel. desenhar holds it for the whole
     * lock, draw and post sequence, so onSurfaceDestroyed cannot clear the surface while a frame
     * is in progress.
     */
    private final Object trava = new Object();
    private Surface superficie;
    private int largura, altura;
    private Rect visivel;
    /**
     * Pixels per dp. It stays 1.4 until a surface arrives and is then dpi / 160, never below 1.
     * Every size in the drawing code is multiplied by it.
     */
    private float densidade = 1.4f;
    /**
     * usarGpu decides between a hardware and a software canvas lock. falhou and deuCerto are told
     * how each lock went, and proximoPasso supplies the delay before the next frame.
     */
    private final TravaDoQuadro quadroTrava = new TravaDoQuadro();
    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG), texto = new Paint(Paint.ANTI_ALIAS_FLAG),
            pincelMapa = new Paint(Paint.ANTI_ALIAS_FLAG), rotulo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled by desenharMapa with street-name polylines already in screen pixels. desenharNomes
     * reads it later in the same frame.
     */
    private final List<Rotulos.Rua> ruasNaTela = new ArrayList<>();
    /**
     * Scratch path shared by most drawing helpers. Each helper resets it before use, so none of
     * them may hold a path across another helper's call.
     */
    private final Path caminho = new Path();
    private final Matrix matriz = new Matrix();
    /**
     * The nine entries for matriz, rewritten on every desenharMapa call.
     */
    private final float[] valores = new float[9];
    /**
     * camLat and camLng are the extrapolated camera position. camRumo is the heading used to
     * rotate the map, and rumoSuave holds the smoothing state that produces it.
     */
    private double camLat, camLng, camRumo, rumoSuave;
    /**
     * Metres of ground spanning the visible height. pxPorMetro is v.height() / alturaM, so a
     * larger value shows more map.
     */
    private double alturaM = 460;
    /**
     * cx and cy are the screen pixel where the vehicle is anchored. Every projection and the tile
     * matrix pivot on this point.
     */
    private float cx, cy, pxPorMetro;
    /**
     * temRumo stays false until the first heading seeds the smoothing. claro is the light theme,
     * read once per frame.
     */
    private boolean temRumo, claro;
    private Bitmap abelha;

    /**
     * Volatile because the gesture callbacks read it on the host's thread while the loop runs on
     * fio.
     */
    private volatile boolean rodando;
    /**
     * Each loop started by iniciar captures its own number, so a loop left pending from an earlier
     * start exits once a newer one has begun.
     */
    private int geracao;

    /**
     * User zoom factor, clamped to 0.35–5. It multiplies the target height, so values above 1 show
     * more ground.
     */
    private volatile float zoomPessoa = 1f;
    /**
     * Pan offset of the anchor in pixels, added to cx and cy.
     */
    private volatile float desvioX, desvioY;
    /**
     * Time of the last gesture. MapaSolto.solto compares it with the clock to decide whether zoom
     * and pan are left alone.
     */
    private volatile long toqueEm;
    /**
     * Test overrides: alturaFixaTeste > 0 pins the height, horaFixaTeste > 0 pins the clock used
     * by the fog, and inclinacaoFixaTeste ≥ 0 pins the tilt.
     */
    private double alturaFixaTeste = 0;
    private long horaFixaTeste = 0;
    /**
     * The perspective values set by prepararCamera. perspD = 0 means flat, and fatorPersp,
     * projetar and the tile matrix all switch on that.
     */
    private double inclinacao = 0, inclinacaoFixaTeste = -1, perspA = 0, perspD = 0, perspSen = 0, perspCos = 1;
    private final Relevo3dFundo malha3d = new Relevo3dFundo();
    private final Paint pincelMalha = new Paint();
    /**
     * True only when the terrain mesh was drawn this frame. elevacaoNaTela returns 0 otherwise, so
     * markers fall back to flat ground.
     */
    private boolean serra3dAtiva = false;
    /**
     * Terrain height under the camera, used as the zero level for elevation offsets.
     */
    private double alturaDaMoto = 0;
    private final TerrenoDoCarro terreno3d = new TerrenoDoCarro();

    private final Paint pincelNevoa = new Paint();
    /**
     * Fog cache. The colour is recomputed when stale, and the gradient is rebuilt when its height
     * changes. nevoaAltura = -1 forces a rebuild.
     */
    private int nevoaCor = 0, nevoaAltura = -1;
    private long nevoaCalculadaEm = 0;
    private String nevoaIcone = "";

    /**
     * Bottom y of the manoeuvre cards, or 0 when none were drawn. The warning stack and the name
     * exclusion zone start below it.
     */
    private float baixoManobra = 0;
    private long dadoEm;
    /**
     * Compared by reference. A new snapshot object restarts dadoEm, which measures how long the
     * camera has been extrapolating.
     */
    private CarroEstado.Dados ultimoDado;
    private RelevoTiles relevoTiles;
    private final float[] ponto = new float[2];
    private final SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * The thread starts here, so laco exists before any surface callback posts to it. texto
     * defaults to bold, centred text, and every helper that switches it to LEFT sets it back to
     * CENTER.
     */
    public MapaCarro(Context contexto) {
        this.contexto = contexto;
        tiles = MapaTiles.de(contexto);
        fio.start();
        laco = new Handler(fio.getLooper());
        texto.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        texto.setTextAlign(Paint.Align.CENTER);
        pincelMapa.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onScale(float focoX, float focoY, float fator) {
        // A non-positive factor is ignored, which also avoids dividing by zero.
        if (fator <= 0) return;
        // Dividing by the factor makes spreading the fingers (fator > 1) lower the zoom and move
        // the camera closer. Example: zoom 1 with fator 1.25 gives 0.8.
        zoomPessoa = Math.max(0.35f, Math.min(5f, zoomPessoa / fator));
        toqueEm = System.currentTimeMillis();
        redesenharJa();
    }

    @Override
    public void onScroll(float dx, float dy) {
        // The host's scroll deltas are subtracted, moving the anchor opposite to dx and dy.
        desvioX -= dx;
        desvioY -= dy;
        toqueEm = System.currentTimeMillis();
        redesenharJa();
    }

    private void redesenharJa() {
        Handler l = laco;
        // Extra frame outside the regular cadence. It is skipped before the handler exists or
        // while the loop is stopped, and exceptions are logged instead of leaving the handler's
        // Runnable.
        if (l != null && rodando) l.post(() -> {
            try {
                desenhar();
            } catch (Exception e) {
                CarroDiag.excecao("quadro", e);
            }
        });
    }

    @Override
    public void onSurfaceAvailable(SurfaceContainer container) {
        synchronized (trava) {
            superficie = container.getSurface();
            largura = container.getWidth();
            altura = container.getHeight();
            // The density comes from dpi over the 160 dpi baseline. Example: 320 dpi gives 2, and
            // 120 dpi is raised to 1.
            densidade = Math.max(1f, container.getDpi() / 160f);
        }
        // Posted to the drawing thread, so superficieNova runs before the first frame that iniciar
        // posts next.
        laco.post(quadroTrava::superficieNova);
        CarroDiag.superficie(true, container.getWidth(), container.getHeight(), container.getDpi());
        carregarAbelha();
        iniciar();
    }

    private void carregarAbelha() {
        // Decoded once. quadro also calls this, so a frame drawn through the test path has the
        // bitmap too.
        if (abelha == null)
            abelha = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.abelha_carro_1);
    }

    @Override
    public void onVisibleAreaChanged(Rect area) {
        synchronized (trava) {
            // A copy is stored, so the drawing thread reads its own Rect under trava.
            visivel = new Rect(area);
        }
    }

    @Override
    public void onStableAreaChanged(Rect area) {
    }

    @Override
    public void onSurfaceDestroyed(SurfaceContainer container) {
        // Cleared under the lock, so this waits for any frame in progress to post first.
        synchronized (trava) {
            superficie = null;
        }
        CarroDiag.superficie(false, 0, 0, 0f);
        // The pending loop sees this on its next run and stops rescheduling itself.
        rodando = false;
    }

    private void iniciar() {
        // A second surface while running keeps the existing loop.
        if (rodando) return;
        rodando = true;

        // ++geracao gives the new loop a fresh number. A Runnable from an earlier start that is
        // still queued then fails the check below and ends.
        final int minha = ++geracao;
        laco.post(new Runnable() {
            @Override
            public void run() {
                if (!rodando || minha != geracao) return;
                long comeco = System.currentTimeMillis();
                try {
                    desenhar();
                } catch (Exception e) {
                    CarroDiag.excecao("quadro", e);
                }

                CarroEstado.Dados d = CarroEstado.atual();
                // Minimum frame spacing in ms: 140 while navigating, 330 in free mode at 8 km/h or
                // more, otherwise 1000.
                long cadenciaMin =
                        d.ativo ? 140 : (d.livre && d.vel >= 8 ? 330 : 1000);
                long agora = System.currentTimeMillis();
                // The frame's own duration is subtracted, with a 10 ms floor. Example: if
                // proximoPasso returns 140 and drawing took 60 ms, the next frame is posted in 80
                // ms.
                laco.postDelayed(this, Math.max(10, quadroTrava.proximoPasso(cadenciaMin) - (agora - comeco)));
            }
        });
    }

    public void parar() {
        // Stops the loop, drops every queued frame and ends the thread. Nothing in this class
        // starts the thread again.
        rodando = false;
        laco.removeCallbacksAndMessages(null);
        fio.quitSafely();
    }

    private void desenhar() {
        synchronized (trava) {
            Surface s = superficie;
            int w = largura, h = altura;
            Rect vis = visivel;
            // No surface, an invalid surface or a zero size skips the frame silently.
            if (s == null || !s.isValid() || w <= 0 || h <= 0) return;
            Canvas c;
            try {

                // quadroTrava picks a hardware canvas or a software one.
                c = quadroTrava.usarGpu() ? s.lockHardwareCanvas() : s.lockCanvas(null);
            } catch (IllegalArgumentException | IllegalStateException e) {

                // A failure because the surface went invalid during a swap is counted and the
                // frame is dropped. Any other failure is reported to quadroTrava, logged when
                // falhou returns true, and rethrown to the caller's catch.
                if (!s.isValid()) {
                    CarroDiag.quadroPerdidoNaTroca();
                    return;
                }
                if (quadroTrava.falhou())
                    CarroDiag.registrar("carro: quadro recusado; trocando o desenho para " + quadroTrava.modo());
                throw e;
            }
            // A null canvas counts as a failed lock but is not thrown.
            if (c == null) {
                CarroDiag.lockNulo.incrementAndGet();
                quadroTrava.falhou();
                return;
            }
            // Reaching here marks the lock as working.
            quadroTrava.deuCerto();
            try {
                quadro(c, w, h, vis, CarroEstado.atual());
            } finally {
                // The finally posts the canvas even if quadro throws, so the surface is not left
                // locked.
                try {
                    s.unlockCanvasAndPost(c);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    if (!s.isValid()) { CarroDiag.quadroPerdidoNaTroca(); return; }
                    throw e;
                }
            }
        }
        // Reached only after the canvas was posted, outside the lock.
        CarroDiag.quadroDesenhado();
    }

    /**
     * Package-private and takes the canvas and state as arguments, so tests can render one frame
     * directly. Layers painted later cover earlier ones.
     */
    void quadro(Canvas c, int w, int h, Rect vis, CarroEstado.Dados dados) {
        carregarAbelha();
        claro = CarroEstado.temaClaro();
        c.drawColor(claro ? Estilo.FUNDO_CLARO : Estilo.FUNDO);
        // A missing visible area, or one 50 px or smaller on either side, falls back to the whole
        // canvas.
        if (vis == null || vis.width() <= 50 || vis.height() <= 50)
            vis = new Rect(0, 0, w, h);

        // Free mode shows the map only once a position exists. Active navigation always enters the
        // block, but still needs temPos to draw anything.
        boolean livreMapa = !dados.ativo && dados.livre && dados.temPos;
        if (dados.ativo || livreMapa) {
            if (dados.temPos) {
                prepararCamera(dados, vis);
                desenharMapa(c, w, h);
                desenharNevoa(c, w, h, dados);
                desenharSerra3d(c, w, h);

                if (dados.ativo) {
                    desenharAlternativa(c, dados);
                    desenharRota(c, dados);
                    desenharBalaoAlternativa(c, dados);
                }
                desenharNomes(c, vis, w, h);
                if (livreMapa || dados.ativo) desenharLugares(c, dados);
                desenharRadares(c, dados);
                if (dados.ativo) desenharChegada(c, dados);
                desenharPilotos(c, dados);
                desenharAbelha(c, vis);
            }
        }

        // Only one message card is shown. The first match wins: the explicit status, then no GPS
        // while in a mode, then searching, then tiles missing for more than 6000 per semTilesHa.
        String status = CarroEstado.status();
        if (!status.isEmpty()) desenharFalta(c, vis, status);
        else if ((dados.ativo || dados.livre) && !dados.temPos)
            desenharFalta(c, vis, "Sem o GPS do celular");
        else if (!dados.ativo && !dados.livre && !dados.temPos)
            desenharFalta(c, vis, "Procurando o sinal do GPS…");
        else if (dados.temPos && CarroDiag.semTilesHa() > 6000)
            desenharFalta(c, vis, "Carregando o mapa…");

        // Reset every frame. desenharNomes ran earlier in this frame, so its exclusion zone uses
        // the value the previous frame left.
        baixoManobra = 0f;
        if (dados.ativo) baixoManobra = desenharManobra(c, dados, vis);

        // The cards draw after the map and markers so they stay on top. Hour and altitude appear
        // only in free map mode.
        if (dados.ativo || livreMapa) {
            desenharAvisos(c, dados, vis);
            desenharTempo(c, dados, vis);
            if (livreMapa) desenharHoraEAltitude(c, dados, vis);
        }
    }

    private void desenharFalta(Canvas c, Rect v, String msg) {
        texto.setTextSize(22 * densidade);
        texto.setColor(GELO);
        // Each line is fitted to the visible width minus 60 dp, and the card is as wide as the
        // widest fitted line plus 36 dp.
        String[] linhas = msg.split("\n");
        float largura = 0;
        for (int i = 0; i < linhas.length; i++) { linhas[i] = caber(linhas[i], v.width() - 60 * densidade);
            largura = Math.max(largura, texto.measureText(linhas[i])); }
        // 46 dp for one line plus 30 dp per extra line. Example at densidade 2 with two lines: 92
        // + 60 = 152 px.
        float alt = 46 * densidade + (linhas.length - 1) * 30 * densidade;
        float cxForm = v.centerX(), cyForm = v.centerY();
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(CARTAO);
        c.drawRoundRect(cxForm - (largura + 36 * densidade) / 2, cyForm - alt / 2,
                cxForm + (largura + 36 * densidade) / 2, cyForm + alt / 2, 16 * densidade, 16 * densidade, tinta);
        // The first baseline is raised half of the extra line spacing, so the block of lines stays
        // centred on the card.
        float primY = cyForm + 8 * densidade - (linhas.length - 1) * 30 * densidade / 2;
        for (int i = 0; i < linhas.length; i++)
            c.drawText(linhas[i], cxForm, primY + i * 30 * densidade, texto);
    }

    /**
     * True when the host leaves a column on the left at least COLUNA_MINIMA_DP wide.
     */
    private boolean colunaDoHost(Rect v) {
        return v.left >= COLUNA_MINIMA_DP * densidade;
    }

    /**
     * A card moves to x = 0, into the host column, only if that column exists and the card ends
     * above the reserved bottom band. Example at densidade 2 with a 720 px canvas: a card ending
     * at y ≤ 480 moves left. Callers pass the canvas height as largTotal.
     */
    private float esquerdaDoCartao(Rect v, float fim, int largTotal) {
        return (colunaDoHost(v) && fim <= largTotal - CHEGADA_DO_HOST_DP * densidade)
                ? 0 : v.left;
    }

    /**
     * With a host column the width is capped at the column minus 14 dp. Otherwise it is unchanged.
     */
    private float naColuna(Rect v, float largura) {
        return colunaDoHost(v) ? Math.min(largura, v.left - 14 * densidade) : largura;
    }

    /**
     * Null becomes an empty string. A string already within maxPx is returned unchanged.
     */
    private String caber(String s, float maxPx) {
        if (s == null) return "";
        // Each pass drops the last two characters and appends an ellipsis. After the first pass
        // this removes one letter per step: "Avenida" → "Aveni…" → "Aven…". It stops at two
        // characters, even if still too wide.
        while (texto.measureText(s) > maxPx && s.length() > 2)
            s = s.substring(0, s.length() - 2).trim() + "…";
        return s;
    }

    /**
     * Returns the bottom y of the last card drawn. quadro stores it in baixoManobra so the warning
     * stack starts below it.
     */
    private float desenharManobra(Canvas c, CarroEstado.Dados d, Rect v) {
        float margem = 14 * densidade;
        // With a host column the card fills it up to 330 dp. Otherwise it takes 44% of the visible
        // width, clamped to 180–330 dp. Example at densidade 1: width 800 gives 352 → 330, and
        // width 300 gives 132 → 180.
        float cardLargura = colunaDoHost(v)
                ? Math.min(330 * densidade, v.left - margem)
                : Math.max(180 * densidade, Math.min(330 * densidade, v.width() * 0.44f));
        float cardAltura = 88 * densidade;

        // The end passed to esquerdaDoCartao includes room for the "Depois" card: 8 dp gap plus 38
        // dp height equals the extra 46 dp.
        float esqPai = esquerdaDoCartao(v, v.top + margem + cardAltura + 46 * densidade, c.getHeight());
        RectF cartao = new RectF(esqPai + margem, v.top + margem,
                esqPai + margem + cardLargura, v.top + margem + cardAltura);
        cartao(c, cartao, 20 * densidade, BORDA);
        // The glyph is a square inset 10 dp, with side cardAltura − 20 dp.
        RectF glifo = new RectF(cartao.left + 10 * densidade, cartao.top + 10 * densidade,
                cartao.left + 10 * densidade + (cardAltura - 20 * densidade),
                cartao.top + 10 * densidade + (cardAltura - 20 * densidade));
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(AMBAR);
        c.drawRoundRect(glifo, margem, margem, tinta);

        float colunaTextoX = glifo.right + margem;
        float textoLargura = cartao.right - colunaTextoX - 10 * densidade;
        texto.setTextAlign(Paint.Align.LEFT);
        // While recalculating, empty type and modifier draw the default straight arrow next to the
        // word.
        if (d.recalculando) {
            glifoManobra(c, glifo, "", "", 0xFF111113);
            texto.setColor(GELO);
            texto.setTextSize(24 * densidade);
            c.drawText(caber("Recalculando", textoLargura), colunaTextoX, cartao.centerY() + 8 * densidade, texto);
        } else {
            glifoManobra(c, glifo, d.tipo, d.mod, 0xFF111113);
            texto.setColor(GELO);
            texto.setTextSize(34 * densidade);
            c.drawText(distanciaCurta(d.ateManobra), colunaTextoX, cartao.top + 42 * densidade, texto);
            texto.setColor(0xFFC9C9CD);
            texto.setTextSize(20 * densidade);
            String linha = (d.rua != null && !d.rua.isEmpty()) ? d.rua : "Siga a rota";
            c.drawText(caber(linha, textoLargura), colunaTextoX, cartao.top + 72 * densidade, texto);
        }
        float fim = cartao.bottom;

        // The next-step card also needs 560 raw pixels of visible height. That threshold is not
        // scaled by densidade.
        if (d.temDepois && !d.recalculando && v.height() >= 560) {
            RectF depois = new RectF(cartao.left, cartao.bottom + 8 * densidade,
                    cartao.left + Math.min(cardLargura, 290 * densidade),
                    cartao.bottom + 8 * densidade + 38 * densidade);
            cartao(c, depois, margem, BORDA);
            texto.setTextSize(17 * densidade);
            String depoisTxt = "Depois: " + ((d.depoisRua != null && !d.depoisRua.isEmpty()) ? d.depoisRua : "siga")
                    + " · " + distanciaCurta(d.depoisDist);
            texto.setColor(GELO);
            c.drawText(caber(depoisTxt, depois.width() - 24 * densidade), depois.left + 12 * densidade,
                    depois.centerY() + 6 * densidade, texto);
            fim = depois.bottom;
        }
        // Restores the default alignment the other helpers expect.
        texto.setTextAlign(Paint.Align.CENTER);
        return fim;
    }

    /**
     * Glyphs are polylines in percent of the square, ending in an arrowhead, except "arrive",
     * which draws a target.
     */
    private void glifoManobra(Canvas c, RectF r, String tipo, String mod, int cor) {
        String t = tipo == null ? "" : tipo, m = mod == null ? "" : mod;
        // A modifier containing "left" mirrors x as 100 − x, since the listed shapes turn right or
        // go straight.
        boolean espelhar = m.contains("left");
        if (t.equals("arrive")) {
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setColor(cor);
            tinta.setStrokeWidth(r.width() * 0.09f);
            c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.26f, tinta);
            tinta.setStyle(Paint.Style.FILL);
            c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.11f, tinta);
            return;
        }

        // pontos em porcentagem do quadrado do glifo: x0, y0, x1, y1, ...
        float[] pontos;
        boolean espelhoDoEstilo = false;
        // Roundabouts draw a ring in the lower part of the square and a straight stem up from its
        // top. Mirroring leaves the stem at x = 50 unchanged.
        if (t.contains("roundabout") || t.contains("rotary")) {
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setColor(cor);
            tinta.setStrokeWidth(r.width() * 0.09f);
            tinta.setStrokeCap(Paint.Cap.ROUND);
            c.drawCircle(r.centerX(), r.top + r.height() * 0.62f, r.width() * 0.17f, tinta);
            pontos = new float[]{50, 45, 50, 12};
        } else if (m.equals("uturn")) {
            pontos = new float[]{66, 88, 66, 40, 50, 22, 34, 40, 34, 72};
            espelhoDoEstilo = true;
        } else if (m.equals("sharp left") || m.equals("sharp right"))
            pontos = new float[]{34, 88, 34, 34, 68, 62};
        else if (m.equals("slight left") || m.equals("slight right") || t.equals("fork")
                || t.equals("merge") || t.contains("off ramp"))
            pontos = new float[]{40, 88, 40, 58, 62, 30};
        else if (m.equals("left") || m.equals("right"))
            pontos = new float[]{34, 88, 34, 52, 70, 52};
        else
            pontos = new float[]{50, 88, 50, 16};
        // virar applies the mirror unless the uturn branch set espelhoDoEstilo.
        boolean virar = espelhar && !espelhoDoEstilo;

        float larguraGlifo = r.width();
        float ppX = 0, ppY = 0, px = 0, py = 0;
        this.caminho.reset();
        // Walks the list in (x, y) pairs, so an odd trailing value would be ignored.
        for (int i = 0; i + 1 < pontos.length; i += 2) {
            float cxPonto = r.left + (virar ? 100 - pontos[i] : pontos[i]) / 100 * larguraGlifo;
            float cyPonto = r.top + pontos[i + 1] / 100 * r.height();
            if (i == 0) this.caminho.moveTo(cxPonto, cyPonto);
            else this.caminho.lineTo(cxPonto, cyPonto);
            // At the last pair, the previous and final points are saved so the arrowhead follows
            // the final segment. Every list has at least two pairs, so i − 2 is valid there.
            if (i + 3 >= pontos.length) {
                ppX = r.left + (virar ? 100 - pontos[i - 2] : pontos[i - 2]) / 100 * larguraGlifo;
                ppY = r.top + pontos[i - 1] / 100 * r.height();
                px = cxPonto;
                py = cyPonto;
            }
        }
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setColor(cor);
        tinta.setStrokeWidth(larguraGlifo * 0.11f);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(this.caminho, tinta);
        // ponta da seta na direção do último segmento
        double angulo = Math.atan2(py - ppY, px - ppX);
        this.caminho.reset();
        this.caminho.moveTo(px + (float) Math.cos(angulo) * larguraGlifo * 0.2f,
                py + (float) Math.sin(angulo) * larguraGlifo * 0.2f);
        this.caminho.lineTo(px + (float) Math.cos(angulo + 2.3) * larguraGlifo * 0.2f,
                py + (float) Math.sin(angulo + 2.3) * larguraGlifo * 0.2f);
        this.caminho.lineTo(px + (float) Math.cos(angulo - 2.3) * larguraGlifo * 0.2f,
                py + (float) Math.sin(angulo - 2.3) * larguraGlifo * 0.2f);
        this.caminho.close();
        tinta.setStyle(Paint.Style.FILL);
        c.drawPath(this.caminho, tinta);
    }

    /**
     * The dpi argument is stored directly as the density multiplier. alturaM > 0 pins the camera
     * height.
     */
    void paraTeste(float dpi, double alturaM) {
        densidade = dpi;
        alturaFixaTeste = alturaM;
    }

    void paraTesteInclinacao(double graus) { inclinacaoFixaTeste = graus; }

    void paraTesteHora(long inicioMs) { horaFixaTeste = inicioMs; }

    /**
     * Sets every camera field used later in the frame: position, heading, height, anchor, scale
     * and perspective. The easing below advances once per call, so the motion speed depends on the
     * frame rate.
     */
    private void prepararCamera(CarroEstado.Dados d, Rect v) {
        long agora = System.currentTimeMillis();
        // A new snapshot object restarts the extrapolation clock. The age is capped at 1.3 s, so a
        // stale fix moves the camera no more than 1.3 s of travel ahead.
        if (d != ultimoDado) {
            ultimoDado = d;
            dadoEm = agora;
        }
        double idadeS = Math.min(1.3, Math.max(0, (agora - dadoEm) / 1000.0));

        // avança a câmera pelo tempo desde o último dado
        double vms = d.vel >= 8 ? d.vel / 3.6 : 0;
        // Moves the camera along the heading, using 110540 m per degree of latitude and
        // 111320·cos(lat) m per degree of longitude. Example: 36 km/h is 10 m/s, and 0.5 s of age
        // moves the camera 5 m. Below 8 km/h it is not moved.
        double r = Math.toRadians(d.rumo), dist = vms * idadeS;
        camLat = d.lat + dist * Math.cos(r) / 110540.0;
        camLng = d.lng + dist * Math.sin(r) / (111320.0 * Math.cos(Math.toRadians(d.lat)));

        // The first heading is taken as is, so the map does not sweep round from 0°.
        if (!temRumo) {
            rumoSuave = d.rumo;
            temRumo = true;
        }
        // dif is the signed shortest turn, in [-180, 180). Each frame closes a quarter of it.
        // Example: smoothed 350°, new 10°: dif = 20, so the heading becomes 355°.
        double dif = (d.rumo - rumoSuave + 540) % 360 - 180;
        camRumo = rumoSuave = (rumoSuave + dif * 0.25 + 360) % 360;

        // Base height grows with speed in km/h: 360 m up to 20, rising 4 m per km/h to 520 at 60,
        // then 7 m per km/h to 800 at 100, then fixed. Example: 40 km/h gives 440 m.
        double metros = d.vel <= 20 ? 360 :
                d.vel <= 60 ? 360 + (d.vel - 20) * 4.0
                        : d.vel <= 100 ? 520 + (d.vel - 60) * 7.0 : 800;
        // Scales from 0.75 when the manoeuvre is 200 m or closer to 1.25 at 800 m or more.
        // Example: 500 m gives 0.5, so the factor is 1.0.
        double fator = 0.75 + 0.5 * Math.min(1, Math.max(0, (d.ateManobra - 200) / 600.0));
        double alvo = metros * fator;
        // Unless the user's gesture is still in effect, zoom eases 12% per frame back toward 1 and
        // the pan decays 15% per frame. Each snaps to its rest value once under 0.01 or 1 px.
        boolean solto = MapaSolto.solto(toqueEm, agora, d.vel);
        if (!solto) {
            zoomPessoa += (1f - zoomPessoa) * 0.12f;
            if (Math.abs(zoomPessoa - 1f) < 0.01f) zoomPessoa = 1f;
            desvioX *= 0.85f;
            desvioY *= 0.85f;
            if (Math.abs(desvioX) < 1 && Math.abs(desvioY) < 1) {
                desvioX = 0;
                desvioY = 0;
            }
        }
        alvo *= zoomPessoa;

        // During a gesture the height jumps straight to the target, so pinching responds at once.
        // Otherwise it eases 6% per frame.
        alturaM = solto ? alvo : alturaM + (alvo - alturaM) * 0.06;
        if (alturaFixaTeste > 0) alturaM = alturaFixaTeste;
        cx = v.centerX() + desvioX;
        // The vehicle sits 66% of the way down the visible area, leaving more map ahead.
        cy = v.top + v.height() * 0.66f + desvioY;
        // The visible height in pixels divided by metres. Example: 600 px over 460 m is about 1.3
        // px/m.
        pxPorMetro = (float) (v.height() / alturaM);

        // Tilt target: 0° below 60 km/h, rising to 50° at 75 km/h, plus up to 12° more between 90
        // and 105 km/h, for 62° at most. It also eases 6% per frame.
        double inclinacaoAlvo = 50.0 * Math.min(1, Math.max(0, (d.vel - 60) / 15.0))
                + 12.0 * Math.min(1, Math.max(0, (d.vel - 90) / 15.0));
        if (inclinacaoFixaTeste >= 0) inclinacao = inclinacaoFixaTeste;
        else inclinacao = inclinacao + (inclinacaoAlvo - inclinacao) * 0.06;
        // Under half a degree the view is treated as flat, and perspD = 0 turns projection off
        // everywhere.
        if (inclinacao < 0.5) {
            perspSen = 0;
            perspCos = 1;
            perspA = 0;
            perspD = 0;
        } else {
            double t = Math.toRadians(inclinacao);
            perspSen = Math.sin(t);
            perspCos = Math.cos(t);
            // ll is the ground distance in metres from the anchor to the top of the visible area
            // in the flat view. E is how far ahead is shown once tilted, 2.5 × ll at 50°.
            double ll = (cy - v.top) / pxPorMetro;
            double proporcao = inclinacao / 50.0;
            double E = (1.0 + 1.5 * proporcao) * ll;
            perspA = E;
            double sobra = E * perspCos - ll;
            // perspD is chosen so a point E metres ahead lands exactly at the top edge: the
            // divisor becomes E·cos/ll and the screen offset reduces to ll·pxPorMetro. If E·cos
            // does not exceed ll, perspective is turned off.
            perspD = sobra > 1e-6 ? ll * E * perspSen / sobra : 0;
        }
    }

    /**
     * Divisor for a ground point emFrenteM metres ahead of the anchor, and 1 when flat. Points
     * ahead shrink toward the horizon and points behind grow.
     */
    private double fatorPersp(double emFrenteM) {
        return (perspD > 0) ? 1 + emFrenteM * perspSen / perspD : 1;
    }

    /**
     * Uses MapaTiles.ZOOM tiles around the camera, 3×3 when flat and 5×5 with perspective, the
     * same zoom projetar uses.
     */
    private void desenharMapa(Canvas c, int w, int h) {
        // Camera position in fractional tile units. tam converts a tile unit into the metres that
        // pxPorMetro scales.
        double[] cT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        int tcx = (int) Math.floor(cT[0]), tcy = (int) Math.floor(cT[1]);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, tcy);
        // Metres from the anchor to the farthest screen corner, plus a 40 m margin. Tiles entirely
        // beyond this are not drawn.
        double maxRuaMapa = Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy)) / pxPorMetro + 40;
        int raio = 1;
        // Tilted, the view reaches farther ahead: rMax scales cy by the same factor as E in
        // prepararCamera. Its width at that distance grows by fatorPersp(rMax). The grid then
        // widens from 3×3 to 5×5.
        if (perspD > 0) {
            double rMax = (cy / pxPorMetro) * (1.0 + 1.5 * (inclinacao / 50.0));
            double rMundoPerto = Math.hypot(Math.max(cx, w - cx) / pxPorMetro * fatorPersp(rMax), rMax) + 60;
            maxRuaMapa = Math.max(maxRuaMapa, rMundoPerto);
            raio = 2;
        }
        int total = (2 * raio + 1) * (2 * raio + 1);
        MapaTiles.Pronto[] ts = new MapaTiles.Pronto[total];
        double[] xs = new double[total], ys = new double[total];
        int n = 0;
        for (int dx = -raio; dx <= raio; dx++)
            for (int dy = -raio; dy <= raio; dy++) {
                int ttx = tcx + dx, tty = tcy + dy;
                // Tile origin in metres relative to the camera, with y pointing north, so tile
                // rows above the camera have positive originY.
                double originX = (ttx - cT[0]) * tam, originY = (cT[1] - tty) * tam;
                // dxx and dyy are the tile square's nearest point to the camera, zero on an axis
                // the camera lies within. Culling uses that distance instead of the corner.
                double dxx = Math.max(originX, Math.min(0, originX + tam));
                double dyy = Math.max(originY - tam, Math.min(0, originY));
                if (Math.hypot(dxx, dyy) > maxRuaMapa) continue;
                MapaTiles.Pronto pr = tiles.pronto(ttx, tty);
                // Tiles not ready yet are skipped this frame.
                if (pr == null) continue;
                ts[n] = pr;
                xs[n] = originX;
                ys[n] = originY;
                n++;
            }
        CarroDiag.tiles(n);
        if (n == 0) return;

        // metros -> tela: rotação pelo rumo, escala em px/m e, com inclinação, a perspectiva
        double rad = Math.toRadians(camRumo), sen = Math.sin(rad), cos = Math.cos(rad);
        float s = pxPorMetro;
        // This matrix must map metres exactly as projetar does, or tiles drift away from the
        // route, markers and names. When flat: x = cx + s·(X·cos − Y·sin) and y = cy − s·(X·sin +
        // Y·cos), which turns north-up metres into y-down pixels. With tilt, the bottom row divides
        // by 1 + ry·perspSen/perspD, the same divisor fatorPersp uses. cx and cy are folded into
        // the top rows so the divide leaves the anchor where it is.
        if (perspD > 0) {
            double K = perspSen / perspD;
            valores[0] = (float) (s * cos + cx * K * sen);
            valores[1] = (float) (-s * sen + cx * K * cos);
            valores[2] = cx;
            valores[3] = (float) (cy * K * sen - s * perspCos * sen);
            valores[4] = (float) (cy * K * cos - s * perspCos * cos);
            valores[5] = cy;
            valores[6] = (float) (K * sen);
            valores[7] = (float) (K * cos);
            valores[8] = 1f;
        } else {
            valores[0] = (float) (s * cos);
            valores[1] = (float) (-s * sen);
            valores[2] = cx;
            valores[3] = (float) (-s * sen);
            valores[4] = (float) (-s * cos);
            valores[5] = cy;
            valores[6] = 0;
            valores[7] = 0;
            valores[8] = 1f;
        }
        matriz.setValues(valores);

        // Once the matrix is concatenated, tile paths draw in metres. Each tile is then translated
        // by its origin.
        c.save();
        c.concat(matriz);
        final int[] cores = claro
                ? new int[]{Estilo.AGUA_CLARO, Estilo.VERDE_CLARO, Estilo.AREA_CLARO, Estilo.PREDIO_CLARO}
                : new int[]{Estilo.AGUA, Estilo.VERDE, Estilo.AREA, Estilo.PREDIO};
        // Fill order by category index: 1 and 2 first, then 0, then 3, so index 0 covers 1 and 2
        // and index 3 ends on top.
        final int[] ordemDePintura = {1, 2, 0, 3};
        pincelMapa.setStyle(Paint.Style.FILL);
        for (int cat : ordemDePintura) {
            pincelMapa.setColor(cores[cat]);
            for (int i = 0; i < n; i++) {
                c.save();
                c.translate((float) xs[i], (float) ys[i]);
                c.drawPath(ts[i].poligonos[cat], pincelMapa);
                c.restore();
            }
        }
        // Roads draw in two passes so the casing pass (0) sits under every road's core pass (1),
        // and crossings do not show outlines.
        pincelMapa.setStyle(Paint.Style.STROKE);
        pincelMapa.setStrokeCap(Paint.Cap.ROUND);
        pincelMapa.setStrokeJoin(Paint.Join.ROUND);
        // From 640 m up, road categories 0 and 1 are skipped.
        boolean macro = alturaM > 640;
        for (int passe = 0; passe < 2; passe++) {
            int inicioFaixa = macro ? 2 : 0;
            for (int cat = inicioFaixa; cat < TileGeo.N_VIAS; cat++) {
                float borda = passe == 0 ? (claro
                        ? Math.max(Estilo.CONTORNO_EXTRA, Estilo.CONTORNO_PIXEL_CLARO / s)
                        : Estilo.CONTORNO_EXTRA) : 0f;
                float miolo = claro
                        ? (cat < 2 ? Estilo.PIXEL_MINIMO_TRILHA_CLARO : Estilo.PIXEL_MINIMO_VIA_CLARO)
                        : Estilo.PIXEL_MINIMO_VIA;
                // Widths are in metres because the canvas is scaled. Dividing a pixel minimum by s
                // converts it to metres, so a road never draws thinner than that many pixels.
                // Casings add an extra width on top.
                pincelMapa.setStrokeWidth(Math.max(Estilo.LARGURA_VIA[cat], miolo / s) + borda);
                pincelMapa.setColor(passe == 0 ? (claro ? Estilo.CONTORNO_VIA_CLARO : Estilo.CONTORNO_VIA)
                        : (claro ? Estilo.COR_VIA_CLARO[cat] : Estilo.COR_VIA[cat]));
                for (int i = 0; i < n; i++) {
                    c.save();
                    c.translate((float) xs[i], (float) ys[i]);
                    c.drawPath(ts[i].vias[cat], pincelMapa);
                    c.restore();
                }
            }
        }
        c.restore();

        pincelMapa.setStyle(Paint.Style.FILL);
        // Names are rebuilt from the tiles drawn this frame.
        ruasNaTela.clear();
        // Above 900 m only names of secondary roads and higher are kept.
        final boolean soMaiores = alturaM > 900;
        for (int i = 0; i < n; i++) {
            if (ts[i].nomes == null) continue;
            for (TileGeo.Nome nm : ts[i].nomes) {
                if (soMaiores && nm.classe < TileGeo.V_SECUNDARIA) continue;
                // Each name line is offset by its tile origin and mapped through the same matrix,
                // so labels land on the drawn roads even when tilted.
                float[] p = new float[nm.linha.length];
                for (int k = 0; k + 1 < p.length; k += 2) {
                    p[k] = (float) (nm.linha[k] + xs[i]);
                    p[k + 1] = (float) (nm.linha[k + 1] + ys[i]);
                }
                matriz.mapPoints(p);
                ruasNaTela.add(new Rotulos.Rua(nm.classe, nm.texto, p));
            }
        }
    }

    private void desenharSerra3d(Canvas c, int w, int h) {
        // Cleared first, so any early return leaves markers on flat ground.
        serra3dAtiva = false;

        if (!CarroAjustes.relevo(contexto)) return;
        // The mesh needs the relevo setting, active perspective and at least 20° of tilt.
        if (perspD <= 0 || perspA <= 0 || inclinacao < 20) return;
        try {
            if (relevoTiles == null) relevoTiles = RelevoTiles.de(contexto);
            // Re-centres the terrain on the camera and empties its block cache for this frame.
            terreno3d.ajustar();
            alturaDaMoto = terreno3d.altura(0, 0);
            // NaN means the camera's height block is not loaded. The mesh is then skipped.
            if (Double.isNaN(alturaDaMoto)) return;
            // Uses the fog colour without its alpha, or a theme colour before any fog was
            // computed.
            int cor = nevoaCor != 0 ? (nevoaCor & 0x00FFFFFF) : (claro ? 0x00C9D2DA : 0x004A5058);
            // Opacity ramps from 0 at 20° of tilt to 1 at 50°. Example: 35° gives 0.5, so alpha
            // 128.
            double alfa = Math.min(1.0, (inclinacao - 20.0) / 30.0);
            if (alfa <= 0) return;
            boolean ok = malha3d.montar(terreno3d, camRumo, pxPorMetro, cx, cy,
                    perspSen, perspCos, perspD, perspA,
                    Math.max(cx, w - cx) / pxPorMetro, alturaDaMoto, cor, claro);
            if (!ok) return;
            serra3dAtiva = true;
            // The mesh draws with per-vertex colours, and the paint's alpha fades the whole mesh
            // in.
            pincelMalha.setAlpha((int) Math.round(alfa * 255));
            c.drawVertices(Canvas.VertexMode.TRIANGLES, malha3d.verts.length,
                    malha3d.verts, 0, null, 0, malha3d.cores, 0,
                    malha3d.indices, 0, malha3d.nIndices, pincelMalha);
        } catch (Throwable t) {
            serra3dAtiva = false;
            CarroDiag.excecao("serra3d", t instanceof Exception ? (Exception) t : new RuntimeException(t));
        }
    }

    /**
     * Terrain heights in local metres around the camera, x east and y north, read from RelevoTiles
     * blocks.
     */
    private final class TerrenoDoCarro implements Relevo3dFundo.Terreno {
        double lat0, lng0, cosLat = 1;

        /**
         * Cache of up to six blocks per frame. More blocks are still read, just not cached.
         */
        private final int[] bx = new int[6], by = new int[6];
        private final float[][] dados = new float[6][];
        private int n = 0;

        void ajustar() {
            lat0 = camLat;
            lng0 = camLng;
            cosLat = Math.cos(Math.toRadians(lat0));
            n = 0;
        }

        /**
         * A null block is not cached, so it is asked for again on the next lookup.
         */
        private float[] bloco(int tx, int ty) {
            for (int i = 0; i < n; i++)
                if (bx[i] == tx && by[i] == ty && dados[i] != null) return dados[i];
            float[] b = relevoTiles.alturasProntas(tx, ty);
            if (b != null && n < bx.length) {
                bx[n] = tx;
                by[n] = ty;
                dados[n] = b;
                n++;
            }
            return b;
        }

        @Override
        public double altura(double x, double y) {
            // Converts local metres back to degrees with the constants prepararCamera uses.
            double lng = lng0 + x / (111320.0 * cosLat);
            double lat = lat0 + y / 110540.0;
            // Heights are read from Relevo.Z blocks of Relevo.N × Relevo.N samples.
            double[] t = TileGeo.emTiles(lat, lng, Relevo.Z);
            int tx = (int) Math.floor(t[0]), ty = (int) Math.floor(t[1]);
            float[] b = bloco(tx, ty);
            if (b == null) return Double.NaN;

            // interpolação bilinear na grade de N×N alturas do bloco
            final int N = Relevo.N;
            // Samples sit at cell centres, (i + 0.5) / N of the block, hence the −0.5. A point at
            // the block's exact centre gives fx = N/2 − 0.5.
            double fx = (t[0] - tx) * N - 0.5, fy = (t[1] - ty) * N - 0.5;
            int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
            double tx2 = fx - x0, ty2 = fy - y0;
            // Indices are clamped to the block. Near a border the edge samples are used instead of
            // the neighbouring block.
            int x0c = Math.max(0, Math.min(N - 1, x0)), x1 = Math.max(0, Math.min(N - 1, x0 + 1));
            int y0c = Math.max(0, Math.min(N - 1, y0)), y1 = Math.max(0, Math.min(N - 1, y0 + 1));
            double top = b[y0c * N + x0c] * (1 - tx2) + b[y0c * N + x1] * tx2;
            double bot = b[y1 * N + x0c] * (1 - tx2) + b[y1 * N + x1] * tx2;
            return top * (1 - ty2) + bot * ty2;
        }
    }

    /**
     * Returns 0 when the mesh was not drawn. Otherwise the point's terrain height relative to the
     * camera's is turned into a screen elevation by Relevo3dFundo.elevacao.
     */
    private double elevacaoNaTela(double lat, double lng, double emFrenteM) {
        if (!serra3dAtiva) return 0;
        // The inverse of altura's conversion, relative to the same terrain origin.
        double mx = (lng - terreno3d.lng0) * 111320.0 * terreno3d.cosLat;
        double my = (lat - terreno3d.lat0) * 110540.0;
        return Relevo3dFundo.elevacao(terreno3d.altura(mx, my), alturaDaMoto, emFrenteM, perspA);
    }

    private void desenharNevoa(Canvas c, int w, int h, CarroEstado.Dados d) {
        if (!CarroAjustes.relevo(contexto)) return;
        if (perspD <= 0 || inclinacao < 20) return;

        // The colour is recomputed when missing, older than 20 s, or when the weather icon
        // changes. A pinned test time forces recomputation every frame.
        long agora = horaFixaTeste > 0 ? horaFixaTeste : System.currentTimeMillis();
        if (nevoaCor == 0 || horaFixaTeste > 0 || Math.abs(agora - nevoaCalculadaEm) > 20_000
                || !nevoaIcone.equals(d.agoraIcone)) {
            double[] cu = CeuDoClima.clima(d.agoraIcone, 0);
            nevoaCor = CeuDoClima.ceu(
                    CeuDoClima.alturaDoSol(agora, camLat, camLng),
                    cu[0], cu[1], cu[2])[1];
            nevoaCalculadaEm = agora;
            nevoaIcone = d.agoraIcone;
            nevoaAltura = -1;
        }
        // The gradient covers the top 62% of the distance down to the anchor.
        int altura = (int) (cy * 0.62f);
        if (altura != nevoaAltura) {
            int r = nevoaCor;
            // Alpha falls from 0xD0 at the top through 0x58 at 45% to fully transparent at the
            // bottom.
            pincelNevoa.setShader(new LinearGradient(0, 0, 0, altura,
                    new int[]{(r | 0xD0000000), (r | 0x58000000), (r & 0x00FFFFFF)},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            nevoaAltura = altura;
        }
        // Fades in with the same 20°–50° ramp as the terrain mesh.
        double force = Math.min(1.0, (inclinacao - 20.0) / 30.0);
        pincelNevoa.setAlpha((int) Math.round(force * 255));
        c.drawRect(0, 0, w, altura, pincelNevoa);
    }

    /**
     * Places street names where they do not cover the vehicle or the cards, and draws each as a
     * rotated label with a halo.
     */
    private void desenharNomes(Canvas c, Rect v, int w, int h) {
        if (ruasNaTela.isEmpty()) return;
        rotulo.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        rotulo.setTextAlign(Paint.Align.CENTER);
        rotulo.setTextSize(13 * densidade);
        float alturaTexto = rotulo.getFontSpacing();
        // áreas onde nenhum nome de rua pode cair
        List<float[]> zonas = new ArrayList<>();
        // A 110 dp square around the anchor, where the bee sits.
        zonas.add(new float[]{cx - 55 * densidade, cy - 55 * densidade,
                cx + 55 * densidade, cy + 55 * densidade});
        // Right strip of the visible area, 120 dp wide, where the speed and weather cards sit.
        zonas.add(new float[]{v.right - 120 * densidade, v.top, w, v.bottom});
        // Top-left block, 330 dp wide, reaching 140 dp below the manoeuvre cards, or 135 dp below
        // the top when there are none.
        zonas.add(new float[]{v.left, v.top, v.left + 330 * densidade,
                baixoManobra > 0 ? baixoManobra + 140 * densidade : v.top + 135 * densidade});
        // Areas outside the visible rect are excluded too, so names stay off host-covered regions.
        if (v.left > 0) zonas.add(new float[]{0, 0, v.left, h});
        if (v.top > 0) zonas.add(new float[]{0, 0, w, v.top});
        if (v.bottom < h) zonas.add(new float[]{0, v.bottom, w, h});

        // Rotulos.escolher picks the labels and their position and angle from the screen
        // polylines, the text widths and the exclusion zones.
        List<Rotulos.Rotulo> placas = Rotulos.escolher(ruasNaTela, rotulo::measureText,
                w, h, alturaTexto, zonas, 12);

        // Moves the baseline so the text is centred vertically on the label point.
        float ajusteVertical = -(rotulo.ascent() + rotulo.descent()) / 2f;
        for (Rotulos.Rotulo r : placas) {
            c.save();
            c.rotate(r.graus, r.x, r.y);
            // A wide stroke in the background colour is drawn first as a halo, then the fill on
            // top.
            rotulo.setStyle(Paint.Style.STROKE);
            rotulo.setStrokeWidth(3.5f * densidade);
            rotulo.setStrokeJoin(Paint.Join.ROUND);
            rotulo.setColor(claro ? 0xEEFFFFFF : 0xE6101012);
            c.drawText(r.texto, r.x, r.y + ajusteVertical, rotulo);
            rotulo.setStyle(Paint.Style.FILL);
            rotulo.setColor(claro ? 0xFF2A2A30 : 0xFFE6E6EA);
            c.drawText(r.texto, r.x, r.y + ajusteVertical, rotulo);
            c.restore();
        }
    }

    /**
     * Writes the screen position of a lat/lng into ponto, using the same transform as the tile
     * matrix. Callers must read ponto before the next call.
     */
    private void projetar(double lat, double lng, double[] origT, double tam) {
        double[] t = TileGeo.emTiles(lat, lng, MapaTiles.ZOOM);
        // Tile-unit difference times tam gives metres east and north of the camera. y is flipped
        // because tile rows grow southward.
        double fxM = (t[0] - origT[0]) * tam, fyM = (origT[1] - t[1]) * tam;

        // rx is metres to the right of the heading, and ry is metres ahead of it.
        double rad = Math.toRadians(camRumo), rx = fxM * Math.cos(rad) - fyM * Math.sin(rad),
                ry = fxM * Math.sin(rad) + fyM * Math.cos(rad);
        // A positive elevation raises the point on screen and enters the divisor. Flat ground uses
        // fatorPersp alone.
        double elev = elevacaoNaTela(lat, lng, ry);
        double d;
        if (elev > 0) {
            d = 1 + (ry * perspSen - elev * perspCos) / perspD;
        } else {
            d = fatorPersp(ry);
        }
        // ponto atrás da câmera: fica fora da tela
        if (d < 0.05) {
            ponto[0] = -99999f;
            ponto[1] = -99999f;
            return;
        }
        // Divides by d so points farther ahead shrink toward the horizon. With d = 1 this is the
        // flat mapping.
        ponto[0] = (float) (cx + rx * pxPorMetro / d);
        ponto[1] = (float) (cy - (ry * perspCos + elev * perspSen) * pxPorMetro / d);
    }

    /**
     * Draws the alternative route as a blue line over a dark casing, with the path broken wherever
     * projection fails.
     */
    private void desenharAlternativa(Canvas c, CarroEstado.Dados d) {
        if (d.altLinha == null || d.altLinha.length < 4) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        caminho.reset();
        boolean vivo = false;
        for (int i = 0; i < d.altLinha.length / 2; i++) {
            projetar(d.altLinha[2 * i], d.altLinha[2 * i + 1], origT, tam);
            // Points more than 4000 px from the anchor, including the −99999 value for points
            // behind the camera, end the current sub-path, so no segment jumps across the screen.
            if (Math.abs(ponto[0] - cx) > 4000 || Math.abs(ponto[1] - cy) > 4000) {
                vivo = false;
                continue;
            }
            if (!vivo) {
                caminho.moveTo(ponto[0], ponto[1]);
                vivo = true;
            } else caminho.lineTo(ponto[0], ponto[1]);
        }
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setStrokeJoin(Paint.Join.ROUND);
        tinta.setColor(0xFF0B1A2E);
        tinta.setStrokeWidth(9 * densidade);
        c.drawPath(caminho, tinta);
        tinta.setColor(COR_AZUL);
        tinta.setStrokeWidth(5 * densidade);
        c.drawPath(caminho, tinta);
        tinta.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a rounded balloon above the given anchor point, with the alternative's title and
     * optional subtitle.
     */
    private void desenharBalaoAlternativa(Canvas c, CarroEstado.Dados d) {
        if (d.altBalao == null || d.altLinha == null || d.altLinha.length < 4 || d.altTitulo.isEmpty())
            return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        projetar(d.altBalao[0], d.altBalao[1], origT, tam);
        float ax = ponto[0], ay = ponto[1];
        // Uses twice the anchor as the screen bounds. Points outside that box get no balloon.
        if (ax < 0 || ay < 0 || ax > cx * 2 || ay > cy * 2) return;
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTextSize(15 * densidade);
        float l = texto.measureText(d.altTitulo);
        texto.setTextSize(12.5f * densidade);
        float l2 = d.altSub.isEmpty() ? 0 : texto.measureText(d.altSub);
        float largura = Math.max(l, l2) + 20 * densidade;
        float alt = (d.altSub.isEmpty() ? 26 : 44) * densidade;
        // The balloon sits 8 dp above the point. It is 26 dp tall, or 44 dp with a subtitle, and
        // as wide as the wider text plus 20 dp.
        RectF balao = new RectF(ax - largura / 2, ay - 8 * densidade - alt,
                ax + largura / 2, ay - 8 * densidade);
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(COR_AZUL);
        c.drawRoundRect(balao, 11 * densidade, 11 * densidade, tinta);
        texto.setColor(COR_AZUL_TEXTO);
        texto.setTextSize(15 * densidade);
        c.drawText(d.altTitulo, balao.centerX(), balao.top + 19 * densidade, texto);
        if (!d.altSub.isEmpty()) {
            texto.setTextSize(12.5f * densidade);
            c.drawText(d.altSub, balao.centerX(), balao.top + 36 * densidade, texto);
        }
    }

    /**
     * Draws the route as one dark casing, then colours it by traffic level in runs of equal level.
     */
    private void desenharRota(Canvas c, CarroEstado.Dados d) {
        if (d.linha == null || d.linha.length < 4) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        // Every point is projected once into fx and fy, and both passes reuse them.
        int n = d.linha.length / 2;
        float[] fx = new float[n], fy = new float[n];
        boolean[] vista = new boolean[n];
        for (int i = 0; i < n; i++) {
            projetar(d.linha[2 * i], d.linha[2 * i + 1], origT, tam);
            fx[i] = ponto[0];
            fy[i] = ponto[1];
            // Points over 4000 px from the anchor count as off screen and break both passes.
            vista[i] = Math.abs(fx[i] - cx) < 4000 && Math.abs(fy[i] - cy) < 4000;
        }

        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setStrokeJoin(Paint.Join.ROUND);


        // A dark 15 dp casing drawn along every visible run.
        caminho.reset();
        boolean vivo = false;
        for (int i = 0; i < n; i++)
            if (!vista[i]) {
                vivo = false;
            } else if (!vivo) {
                caminho.moveTo(fx[i], fy[i]);
                vivo = true;
            } else caminho.lineTo(fx[i], fy[i]);
        tinta.setColor(0xFF0A0A0B);
        tinta.setStrokeWidth(15 * densidade);
        c.drawPath(caminho, tinta);

        // por cima do contorno, um traço por trecho de mesmo nível de trânsito
        boolean quebrarPorTrafego = d.trafego != null && d.trafego.length == n && CarroAjustes.transito(contexto);
        // A segment's level is the higher of its two endpoints. Consecutive segments of equal
        // level share one path and one colour. Example: levels [0,0,2,2,0] give one run at level 0
        // and then segments 1–3 at level 2.
        for (int i = 0; i < n - 1; ) {
            int nivel = quebrarPorTrafego ? Math.max(d.trafego[i], d.trafego[i + 1]) : 0;
            caminho.reset();
            int fimTrecho = i;
            boolean vivo2 = false;
            for (; fimTrecho < n - 1
                    && (quebrarPorTrafego ? Math.max(d.trafego[fimTrecho], d.trafego[fimTrecho + 1]) : 0) == nivel;
                    fimTrecho++) {
                // A segment with an off-screen end is skipped without ending the run, and the path
                // restarts at the next visible pair.
                if (!vista[fimTrecho] || !vista[fimTrecho + 1]) {
                    vivo2 = false;
                    continue;
                }
                if (!vivo2) {
                    caminho.moveTo(fx[fimTrecho], fy[fimTrecho]);
                    vivo2 = true;
                }
                caminho.lineTo(fx[fimTrecho + 1], fy[fimTrecho + 1]);
            }
            if (fimTrecho == i) {
                i++;
                continue;
            }
            i = fimTrecho;
            tinta.setColor(Estilo.corDoTransito(nivel));
            tinta.setStrokeWidth(9 * densidade);
            c.drawPath(caminho, tinta);
        }
        tinta.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws speed cameras, alerts and speed bumps, skipping any circle entirely off the screen
     * estimated from the anchor.
     */
    private void desenharRadares(Canvas c, CarroEstado.Dados d) {
        if (d.radares == null || d.radares.length == 0) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        float r = 15 * densidade;
        for (CarroEstado.Radar rd : d.radares) {
            projetar(rd.lat, rd.lng, origT, tam);
            if (ponto[0] < -r || ponto[1] < -r || ponto[0] > cx * 2 + r || ponto[1] > cy * 2 + r)
                continue;
            // These types draw red with a white "!". Others draw white with a red ring and the
            // speed, or "!" when the speed is not positive.
            boolean alerta = rd.tipo.equals("rua_fechada") || rd.tipo.equals("interdicao")
                    || rd.tipo.equals("obra") || rd.tipo.equals("acidente") || rd.tipo.equals("perigo");
            if (rd.tipo.equals("lombada")) {
                desenharLombada(c, ponto[0], ponto[1], r);
                continue;
            }
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(alerta ? ALERTA : 0xFFFFFFFF);
            c.drawCircle(ponto[0], ponto[1], r, tinta);
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(r * 0.22f);
            tinta.setColor(alerta ? 0xFFFFFFFF : 0xFFB3301A);
            c.drawCircle(ponto[0], ponto[1], r * 0.86f, tinta);
            tinta.setStyle(Paint.Style.FILL);
            // Number text is slightly smaller than the "!" glyph, so two or three digits fit
            // inside the circle.
            texto.setTextSize(r * (rd.vel > 0 && !alerta ? 0.95f : 1.2f));
            texto.setColor(alerta ? 0xFFFFFFFF : 0xFF111111);
            c.drawText(rd.vel > 0 && !alerta ? String.valueOf(rd.vel) : "!", ponto[0],
                    ponto[1] + r * 0.36f, texto);
        }
    }

    /**
     * Amber disc with a white ring and a black bump curve drawn as a cubic.
     */
    private void desenharLombada(Canvas canvas, float cxPonto, float cyPonto, float raio) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(AMBAR);
        canvas.drawCircle(cxPonto, cyPonto, raio, tinta);

        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(raio * 0.16f);
        tinta.setColor(0xFFFFFFFF);
        canvas.drawCircle(cxPonto, cyPonto, raio * 0.92f, tinta);

        tinta.setColor(0xFF111111);
        tinta.setStrokeWidth(raio * 0.18f);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        // Uses its own Path instead of caminho and allocates it on every call.
        Path lombada = new Path();
        lombada.moveTo(cxPonto - raio * 0.55f, cyPonto + raio * 0.25f);
        lombada.lineTo(cxPonto - raio * 0.35f, cyPonto + raio * 0.25f);
        lombada.cubicTo(cxPonto - raio * 0.25f, cyPonto - raio * 0.35f,
                cxPonto + raio * 0.25f, cyPonto - raio * 0.35f,
                cxPonto + raio * 0.35f, cyPonto + raio * 0.25f);
        lombada.lineTo(cxPonto + raio * 0.55f, cyPonto + raio * 0.25f);
        canvas.drawPath(lombada, tinta);
        // Puts the cap back to BUTT after drawing with ROUND.
        tinta.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Draws each place as a coloured lettered circle, with an optional name pill to its right.
     */
    private void desenharLugares(Canvas c, CarroEstado.Dados d) {
        if (d.lugares == null || d.lugares.length == 0) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        float r = 14 * densidade;
        for (CarroEstado.Lugar lg : d.lugares) {
            projetar(lg.lat, lg.lng, origT, tam);
            if (ponto[0] < -r || ponto[1] < -r || ponto[0] > cx * 2 + r || ponto[1] > cy * 2 + r)
                continue;

            // The pill starts 3 dp right of the circle and is 22 dp tall. Its width is the name
            // plus 16 dp, and it has a white fill and an outline in the place's colour.
            if (!lg.nome.isEmpty()) {
                texto.setTextSize(12 * densidade);
                texto.setTextAlign(Paint.Align.LEFT);
                float lar = texto.measureText(lg.nome) + 16 * densidade;
                RectF pilula = new RectF(ponto[0] + r + 3 * densidade, ponto[1] - 11 * densidade,
                        ponto[0] + r + 3 * densidade + lar, ponto[1] + 11 * densidade);
                tinta.setStyle(Paint.Style.FILL);
                tinta.setColor(0xF0FFFFFF);
                c.drawRoundRect(pilula, 8 * densidade, 8 * densidade, tinta);
                tinta.setStyle(Paint.Style.STROKE);
                tinta.setStrokeWidth(2 * densidade);
                tinta.setColor(lg.cor);
                c.drawRoundRect(pilula, 8 * densidade, 8 * densidade, tinta);
                texto.setColor(0xFF1B1B1D);
                c.drawText(lg.nome, pilula.left + 8 * densidade, pilula.centerY() + 4.5f * densidade, texto);
                texto.setTextAlign(Paint.Align.CENTER);
            }

            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(lg.cor);
            c.drawCircle(ponto[0], ponto[1], r, tinta);
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(2.2f * densidade);
            tinta.setColor(0xFFFFFFFF);
            c.drawCircle(ponto[0], ponto[1], r, tinta);
            tinta.setStyle(Paint.Style.FILL);
            texto.setColor(0xFFFFFFFF);
            texto.setTextSize(r * 1.05f);
            c.drawText(lg.letra, ponto[0], ponto[1] + r * 0.36f, texto);
        }
    }

    /**
     * Draws group members as coloured dots with a white rim and a dark tag underneath.
     */
    private void desenharPilotos(Canvas c, CarroEstado.Dados d) {
        if (d.pilotos == null || d.pilotos.length == 0) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        float r = 11 * densidade;
        for (CarroEstado.Piloto pil : d.pilotos) {
            projetar(pil.lat, pil.lng, origT, tam);
            if (ponto[0] < -r || ponto[1] < -r || ponto[0] > cx * 2 + r || ponto[1] > cy * 2 + r)
                continue;
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(0xFFFFFFFF);
            c.drawCircle(ponto[0], ponto[1], r + 3 * densidade, tinta);
            tinta.setColor(pil.cor);
            c.drawCircle(ponto[0], ponto[1], r, tinta);

            // Distance from the current position, or −1 when there is no fix. GrupoNoCarro.rotulo
            // builds the tag text from it.
            double dist = d.temPos
                    ? Extrapolador.distanciaM(d.lat, d.lng, pil.lat, pil.lng) : -1;
            String rot = GrupoNoCarro.rotulo(pil.nome, dist, pil.atras);
            texto.setTextSize(13 * densidade);
            texto.setTextAlign(Paint.Align.CENTER);
            float largura = texto.measureText(rot) + 18 * densidade;
            RectF tag = new RectF(ponto[0] - largura / 2, ponto[1] + r + 6 * densidade,
                    ponto[0] + largura / 2, ponto[1] + r + 30 * densidade);
            tinta.setColor(0xEB141416);
            c.drawRoundRect(tag, 12 * densidade, 12 * densidade, tinta);
            texto.setColor(0xFFFFFFFF);
            c.drawText(rot, ponto[0], tag.centerY() + 4.5f * densidade, texto);
        }
    }

    /**
     * Shows the clock and, when known, the altitude in one card at the top left in free mode.
     */
    private void desenharHoraEAltitude(Canvas c, CarroEstado.Dados d, Rect v) {
        float dp = densidade, margem = 14 * dp;
        String hora = formatoHora.format(new Date());
        String txtAlt = d.temAlt ? "▲ " + d.alt + " m" : "";
        texto.setTextSize(24 * dp);
        float lHora = texto.measureText(hora);
        texto.setTextSize(19 * dp);
        float lAlt = txtAlt.isEmpty() ? 0 : texto.measureText(txtAlt) + 16 * dp;
        float largura = lHora + lAlt + 28 * dp, alt = 44 * dp;
        // Moves down 68 dp when a warning card exists, to stay below it.
        float yTopo = v.top + margem + (d.temAviso ? 58 * dp + 10 * dp : 0);
        RectF r = new RectF(v.left + margem, yTopo, v.left + margem + largura, yTopo + alt);
        // The card is dropped entirely if it would come within 64 dp plus two margins of the right
        // edge, leaving room for the weather column.
        if (r.right > v.right - margem - 64 * dp - margem) return;
        cartao(c, r, margem, BORDA);
        texto.setTextAlign(Paint.Align.LEFT);
        texto.setColor(GELO);
        texto.setTextSize(24 * dp);
        c.drawText(hora, r.left + margem, r.centerY() + 8.5f * dp, texto);
        if (!txtAlt.isEmpty()) {
            texto.setColor(0xFF9ED8FF);
            texto.setTextSize(19 * dp);
            c.drawText(txtAlt, r.left + margem + lHora + 16 * dp, r.centerY() + 7 * dp, texto);
        }
        texto.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws the destination pin with its tip on the projected point.
     */
    private void desenharChegada(Canvas c, CarroEstado.Dados d) {
        if (!d.temDestino) return;
        double[] origT = TileGeo.emTiles(camLat, camLng, MapaTiles.ZOOM);
        double tam = TileGeo.tamanhoDoTile(MapaTiles.ZOOM, (int) Math.floor(origT[1]));
        projetar(d.destLat, d.destLng, origT, tam);
        // s is the pin scale, 0.66 dp. The cull box allows 40 s sideways and 60 s vertically,
        // since the pin rises above its tip.
        float fx = ponto[0], fy = ponto[1], s = densidade * 0.66f;
        if (fx < -40 * s || fy < -60 * s || fx > cx * 2 + 40 * s || fy > cy * 2 + 60 * s) return;
        tinta.setStyle(Paint.Style.FILL);

        caminho.reset();
        // The head is a circle 34 s above the tip, joined by a triangle down to it. The outline is
        // stroked first and the fill then covers its inner half.
        caminho.addCircle(fx, fy - 34 * s, 17 * s, Path.Direction.CW);
        caminho.moveTo(fx - 14 * s, fy - 24 * s);
        caminho.lineTo(fx, fy);
        caminho.lineTo(fx + 14 * s, fy - 24 * s);
        caminho.close();
        tinta.setColor(0xFF0A0A0B);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(4 * s);
        tinta.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(caminho, tinta);
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(AMBAR);
        c.drawPath(caminho, tinta);

        // A dark hexagon with a smaller amber one inside, centred on the pin head.
        hexagono(c, fx, fy - 34 * s, 9 * s, 0xFF121214);
        hexagono(c, fx, fy - 34 * s, 4.2f * s, AMBAR);
    }

    /**
     * Pointy-top hexagon, with vertices every 60° starting at −30°. The cx and cy parameters hide
     * the camera anchor fields here.
     */
    private void hexagono(Canvas c, float cx, float cy, float r, int cor) {
        caminho.reset();
        for (int i = 0; i < 6; i++) {
            double ang = Math.toRadians(-30 + 60 * i);
            float px = (float) (cx + r * Math.cos(ang)), py = (float) (cy + r * Math.sin(ang));
            if (i == 0) caminho.moveTo(px, py);
            else caminho.lineTo(px, py);
        }
        caminho.close();
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(cor);
        c.drawPath(caminho, tinta);
    }

    /**
     * Marks the camera anchor with a translucent halo, a dot and the bee bitmap. The map already
     * rotates with the heading, so the bee keeps a fixed angle.
     */
    private void desenharAbelha(Canvas c, Rect v) {
        float tam = 78 * densidade;
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0x66F2A541);
        c.drawCircle(cx, cy, tam * 0.42f, tinta);
        tinta.setColor(AMBAR);
        c.drawCircle(cx, cy, 6 * densidade, tinta);
        Bitmap bmp = abelha;
        if (bmp == null) return;
        // The bitmap is 78 dp wide, and its height keeps the bitmap's aspect ratio.
        float a = tam * bmp.getHeight() / bmp.getWidth();
        RectF r = new RectF(cx - tam / 2, cy - a / 2, cx + tam / 2, cy + a / 2);
        c.save();
        c.rotate(45, cx, cy);
        c.drawBitmap(bmp, null, r, tinta);
        c.restore();
    }

    /**
     * Draws the speed card and limit sign at the bottom right, then stacks the group, warning and
     * weather cards down from below the manoeuvre cards.
     */
    private void desenharAvisos(Canvas c, CarroEstado.Dados d, Rect v) {
        float dp = densidade, margem = 14 * dp;

        float cardLargura = 86 * dp, cardAltura = 70 * dp;
        RectF cartaoVel = new RectF(v.right - margem - cardLargura, v.bottom - margem - cardAltura,
                v.right - margem, v.bottom - margem);
        cartao(c, cartaoVel, 16 * dp, BORDA);
        int velocidade = velVisivel.ler(d.vel);
        // Red when flagged as excess or more than 3 km/h over a known limit. Example: limit 60
        // with 63 shown stays light, and 64 turns red.
        texto.setColor(d.excesso || (d.limite > 0 && velocidade > d.limite + 3) ? ALERTA : GELO);
        texto.setTextSize(34 * dp);
        c.drawText(String.valueOf(velocidade), cartaoVel.centerX(), cartaoVel.top + 38 * dp, texto);
        texto.setColor(NEVOA);
        texto.setTextSize(11 * dp);
        c.drawText("km/h", cartaoVel.centerX(), cartaoVel.bottom - 10 * dp, texto);

        // The altitude card stacks 8 dp above the speed card. desenharTempo reserves 42 dp for it
        // when temAlt is set.
        if (d.temAlt) {
            RectF cartaoAlt = new RectF(cartaoVel.left, cartaoVel.top - 8 * dp - 34 * dp,
                    cartaoVel.right, cartaoVel.top - 8 * dp);
            cartao(c, cartaoAlt, 12 * dp, BORDA);
            texto.setColor(0xFF9ED8FF);
            texto.setTextSize(15 * dp);
            c.drawText("▲ " + d.alt + " m", cartaoAlt.centerX(), cartaoAlt.centerY() + 5.5f * dp, texto);
        }

        // A known limit wins. An estimated one draws with a dashed ring and grey digits.
        if (d.limite > 0) placa(c, cartaoVel.left - 10 * dp - 30 * dp, cartaoVel.bottom - 30 * dp, 30 * dp, d.limite, false);
        else if (d.limiteEst > 0) placa(c, cartaoVel.left - 10 * dp - 30 * dp, cartaoVel.bottom - 30 * dp, 30 * dp, d.limiteEst, true);

        // Each card below advances pilhaY by its height plus 10 dp, so absent cards leave no gap.
        float pilhaY = baixoManobra > 0 ? baixoManobra + 10 * dp : v.top + margem;
        float larguraBase = naColuna(v, Math.min(v.width() - 2 * margem, 270 * dp));
        // The canvas height, passed to esquerdaDoCartao for its bottom band check.
        int largTotal = c.getHeight();
        if (d.temGrupoAviso) {
            float esq = esquerdaDoCartao(v, pilhaY + 52 * dp, largTotal) + margem;
            RectF cartaoGrupo = new RectF(esq, pilhaY, esq + larguraBase, pilhaY + 52 * dp);
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(d.grupoGrave ? ALERTA : AMBAR);
            c.drawRoundRect(cartaoGrupo, 18 * dp, 18 * dp, tinta);
            texto.setColor(d.grupoGrave ? 0xFFFFFFFF : 0xFF0F0F10);
            texto.setTextAlign(Paint.Align.LEFT);
            String rotulo = d.grupoTexto;

            // primeiro diminui a fonte até 15dp, depois corta o texto
            float largMax = cartaoGrupo.width() - 28 * dp;
            float tam = 24 * dp;
            texto.setTextSize(tam);
            while (texto.measureText(rotulo) > largMax && tam > 15 * dp) {
                tam -= dp;
                texto.setTextSize(tam);
            }
            // Text is trimmed only after the font has reached 15 dp. It keeps at least four
            // characters.
            while (texto.measureText(rotulo) > largMax && rotulo.length() > 4)
                rotulo = rotulo.substring(0, rotulo.length() - 2).trim() + "…";
            c.drawText(rotulo, cartaoGrupo.left + 14 * dp, cartaoGrupo.centerY() + tam * 0.35f, texto);
            texto.setTextAlign(Paint.Align.CENTER);
            pilhaY = cartaoGrupo.bottom + 10 * dp;
        }

        if (d.temAviso) {
            float esq = esquerdaDoCartao(v, pilhaY + 58 * dp, largTotal) + margem;
            RectF aviso = new RectF(esq, pilhaY, esq + larguraBase, pilhaY + 58 * dp);
            cartao(c, aviso, 18 * dp, ALERTA);
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(ALERTA);
            c.drawRoundRect(aviso, 18 * dp, 18 * dp, tinta);
            if (d.avisoVel > 0)
                placa(c, aviso.left + 34 * dp, aviso.centerY(), 22 * dp, d.avisoVel, false);
            texto.setColor(0xFFFFFFFF);
            texto.setTextSize(30 * dp);
            texto.setTextAlign(Paint.Align.LEFT);
            c.drawText(distanciaCurta(d.avisoDist), aviso.left + 70 * dp,
                    aviso.centerY() + 11 * dp, texto);
            texto.setTextAlign(Paint.Align.CENTER);
            pilhaY = aviso.bottom + 10 * dp;
        }

        if (d.temClima) {
            float esq = esquerdaDoCartao(v, pilhaY + 58 * dp, largTotal) + margem;
            RectF clima = new RectF(esq, pilhaY, esq + larguraBase, pilhaY + 58 * dp);
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(TEMPO);
            c.drawRoundRect(clima, 18 * dp, 18 * dp, tinta);
            nuvemComRaio(c, clima.left + 40 * dp, clima.centerY());
            texto.setColor(0xFFFFFFFF);
            texto.setTextSize(30 * dp);
            texto.setTextAlign(Paint.Align.LEFT);
            c.drawText(String.format(Locale.US, "%d km", Math.round(d.climaKm)),
                    clima.left + 78 * dp, clima.centerY() + 11 * dp, texto);
            texto.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Fills a weather column at the right, top down: nowcast card, current conditions card, then
     * the rain timeline. Each card is added only if it fits above the speed and altitude cards.
     */
    private void desenharTempo(Canvas c, CarroEstado.Dados d, Rect v) {
        if (!d.temTempo) return;
        float dp = densidade, margem = 14 * dp, gw = 76 * dp;
        // The local cx is the column's left edge. It hides the camera anchor field, and the
        // helpers below receive it.
        float cx = v.right - margem - gw, topo = v.top + margem;
        // fundo is the lowest y the column may use: above the 70 dp speed card with its margins,
        // and 42 dp higher when the altitude card is shown.
        float fundo = v.bottom - (margem + 70 * dp + 12 * dp) - (d.temAlt ? 42 * dp : 0);

        // The first label part picks the icon when not pointing. The text is split at '/' into one
        // or two lines below it.
        if (!d.nowcastTipo.isEmpty() && topo + 62 * dp <= fundo) {
            String txt;
            int cor;
            String status;
            switch (d.nowcastTipo) {
                case "agora":
                    status = d.nowcastTrov ? "trovoada" : "chuva";
                    txt = d.nowcastTrov ? "temporal/chegando" : "chuva/chegando";
                    cor = d.nowcastTrov ? ROXO_CLARO : AZUL_CHUVA;
                    break;
                case "perto":
                    status = "chuva";
                    txt = "chuva/" + d.nowcastKm + " km";
                    cor = AZUL_CHUVA;
                    break;
                case "tempestade":
                    status = "trovoada";
                    txt = "temporal/" + d.nowcastMin + " min";
                    cor = ROXO_CLARO;
                    break;
                case "fim":
                    status = "parcial";
                    txt = "para em/" + d.nowcastMin + " min";
                    cor = 0xFF9BE3B0;
                    break;
                case "chovendo":
                    status = "chuva";
                    txt = "chovendo";
                    cor = AZUL_CHUVA;
                    break;
                default:
                    status = "chuva";
                    txt = "chuva em/" + d.nowcastMin + " min";
                    cor = AZUL_CHUVA;
            }

        // Compass letters map to degrees clockwise from north. Unknown gives −1, which turns the
        // arrow off.
        double bearing = grausDaDirecao(d.nowcastDir);
        boolean apontar = d.nowcastTipo.equals("perto") && bearing >= 0;

            String[] linhas = txt.split("/");
        float alt = (linhas.length > 1 ? 72 : 62) * dp;
        RectF cU = new RectF(cx - 6 * dp, topo, cx + gw, topo + alt);
        cartao(c, cU, 16 * dp, BORDA);
        // Rotating by bearing − camRumo keeps the arrow correct on the heading-up map. Example:
        // bearing 90 with heading 30 turns the arrow 60° clockwise.
        if (apontar)
            seta(c, cU.centerX(), cU.top + 22 * dp, 13 * dp,
                    (float) (bearing - camRumo), cor);
        else icone(c, status, cU.centerX(), cU.top + 22 * dp, 13 * dp);
            texto.setColor(cor);
            texto.setTextSize(11 * dp);
            for (int i = 0; i < linhas.length; i++)
                c.drawText(linhas[i], cU.centerX(), cU.top + (48 + i * 13) * dp, texto);
            topo = cU.bottom + 8 * dp;
        }

        // The current conditions card is a square gw wide, with an optional badge at its top right
        // corner.
        if (!d.agoraIcone.isEmpty() && topo + gw <= fundo) {
            RectF cA = new RectF(cx, topo, cx + gw, topo + gw);
            cartao(c, cA, 18 * dp, BORDA);
            icone(c, d.agoraIcone, cA.centerX(), cA.top + 27 * dp, 17 * dp);
            texto.setColor(GELO);
            texto.setTextSize(23 * dp);
            c.drawText(d.agoraTemp + "°", cA.centerX(), cA.bottom - 11 * dp, texto);
            if (!d.agoraMoto.isEmpty())
                selo(c, d.agoraMoto, cA.right - 10 * dp, cA.top + 10 * dp, 8 * dp);
            topo = cA.bottom + 8 * dp;
        }

        // The timeline needs at least 150 dp left and is capped at 250 dp tall.
        if (d.trechos == null || d.trechos.length == 0 || fundo - topo < 150 * dp) return;
        float alt = Math.min(fundo - topo, 250 * dp);
        RectF cT = new RectF(cx, topo, cx + gw, topo + alt);
        cartao(c, cT, 16 * dp, BORDA);
        float px = cT.centerX(), ty = cT.top + 20 * dp, yFim = cT.bottom - 20 * dp;
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setStrokeWidth(8 * dp);
        // Positions are km over tempoFim. A non-positive total becomes 1 to avoid dividing by
        // zero.
        double total = d.tempoFim > 0 ? d.tempoFim : 1;
        float ate = ty;
        for (CarroEstado.Trecho tr : d.trechos) {
            // Each segment runs from where the previous one ended to its own km mark, clamped to
            // the end. It is at least 1 px, so very short segments stay visible.
            float fim = (float) (ty + (yFim - ty) * Math.min(1, tr.km / total));
            tinta.setColor(tr.nivel >= 3 ? TEMPO : tr.nivel == 2 ? 0xFF4F7DE8
                    : tr.nivel == 1 ? AZUL_CHUVA : VERDE);
            c.drawLine(px, ate, px, Math.max(fim, ate + 1), tinta);
            ate = fim;
        }
        tinta.setStyle(Paint.Style.FILL);
        for (int i = 0; i < d.trechos.length; i++) {
            CarroEstado.Trecho tr = d.trechos[i];

            // Each mini card centres on its segment's end mark and is clamped to stay inside the
            // timeline card.
            float meio = (float) (ty + (yFim - ty) * Math.min(1, tr.km / total));
            float metade = 38 * dp / 2;
            meio = Math.max(cT.top + metade + 4 * dp,
                    Math.min(cT.bottom - metade - 4 * dp, meio));
            RectF mini = new RectF(px - (gw - 10 * dp) / 2, meio - metade,
                    px + (gw - 10 * dp) / 2, meio + metade);
            tinta.setStyle(Paint.Style.FILL);
            tinta.setColor(CARTAO);
            c.drawRoundRect(mini, 13 * dp, 13 * dp, tinta);
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(2 * dp);
            tinta.setColor(tr.nivel >= 3 ? TEMPO : tr.nivel == 2 ? 0xFF4F7DE8
                    : tr.nivel == 1 ? AZUL_CHUVA : VERDE);
            c.drawRoundRect(mini, 13 * dp, 13 * dp, tinta);
            tinta.setStyle(Paint.Style.FILL);
            icone(c, tr.icone, mini.left + 15 * dp, meio, 10.5f * dp);
            texto.setColor(tr.nivel >= 2 ? ROXO_CLARO : GELO);
            texto.setTextSize(15 * dp);
            texto.setTextAlign(Paint.Align.LEFT);
            c.drawText(tr.pct >= 0 ? tr.pct + "%" : tr.temp + "°", mini.left + 29 * dp,
                    meio + 5.5f * dp, texto);
            texto.setTextAlign(Paint.Align.CENTER);
        }

        // tempoAndou 0 puts the marker at the bottom end and 1 at the top, clamped within the
        // line.
        float agoraY = ty + (yFim - ty) * (float) (1.0 - d.tempoAndou);
        agoraY = Math.max(ty, Math.min(yFim, agoraY));
        tinta.setColor(AMBAR);
        c.drawCircle(px, agoraY, 6.5f * dp, tinta);
        tinta.setColor(0xFF111113);
        c.drawCircle(px, agoraY, 2.5f * dp, tinta);
    }

    /**
     * Degrees for the eight compass letters in the data, with L at 90 and O at 270. Null or
     * anything else returns −1.
     */
    private static double grausDaDirecao(String d) {
        switch (d == null ? "" : d) {
            case "N":
                return 0;
            case "NE":
                return 45;
            case "L":
                return 90;
            case "SE":
                return 135;
            case "S":
                return 180;
            case "SO":
                return 225;
            case "O":
                return 270;
            case "NO":
                return 315;
            default:
                return -1;
        }
    }

    /**
     * An arrow pointing up before rotation, so 0° points to the top of the screen.
     */
    private void seta(Canvas c, float px, float py, float tam, float graus, int cor) {
        c.save();
        c.rotate(graus, px, py);
        caminho.reset();
        caminho.moveTo(px, py - tam);
        caminho.lineTo(px + tam * 0.75f, py + tam * 0.7f);
        caminho.lineTo(px, py + tam * 0.3f);
        caminho.lineTo(px - tam * 0.75f, py + tam * 0.7f);
        caminho.close();
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(cor);
        c.drawPath(caminho, tinta);
        c.restore();
    }

    /**
     * Dark rounded fill with a 1.5 dp border in the given colour. It leaves tinta in FILL style,
     * as callers expect.
     */
    private void cartao(Canvas c, RectF area, float raio, int cor) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(CARTAO);
        c.drawRoundRect(area, raio, raio, tinta);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(densidade * 1.5f);
        tinta.setColor(cor);
        c.drawRoundRect(area, raio, raio, tinta);
        tinta.setStyle(Paint.Style.FILL);
    }

    /**
     * Speed limit sign: white disc, red ring and the number.
     */
    private void placa(Canvas c, float px, float py, float raio, int vel, boolean estimado) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFFFFFFFF);
        c.drawCircle(px, py, raio, tinta);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(raio * 0.24f);
        tinta.setColor(0xFFB3301A);
        // An estimated limit gets a dashed ring. The path effect is cleared right after, so later
        // strokes stay solid.
        if (estimado)
            tinta.setPathEffect(new DashPathEffect(new float[]{raio * 0.3f, raio * 0.2f}, 0));
        c.drawCircle(px, py, raio * 0.88f, tinta);
        tinta.setPathEffect(null);
        tinta.setStyle(Paint.Style.FILL);
        texto.setColor(estimado ? 0xFF555555 : 0xFF111111);
        texto.setTextSize(raio * 0.95f);
        c.drawText(String.valueOf(vel), px, py + raio * 0.33f, texto);
    }

    /**
     * A crescent made by subtracting an offset circle. Both paths are allocated on every call.
     */
    private void lua(Canvas c, float cx, float cy, float r) {
        Path crescente = new Path(), sombra = new Path();
        crescente.addCircle(cx, cy, r * 0.85f, Path.Direction.CW);
        sombra.addCircle(cx + r * 0.45f, cy - r * 0.25f, r * 0.78f, Path.Direction.CW);
        // DIFFERENCE leaves the part of the larger circle the offset one does not cover.
        crescente.op(sombra, Path.Op.DIFFERENCE);
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFFE6E1C6);
        c.drawPath(crescente, tinta);
    }

    /**
     * Three overlapping circles with a rectangle filling the flat base.
     */
    private void nuvem(Canvas c, float cx, float cy, float r, int cor) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(cor);
        c.drawCircle(cx - 0.55f * r, cy + 0.1f * r, 0.5f * r, tinta);
        c.drawCircle(cx + 0.1f * r, cy - 0.2f * r, 0.62f * r, tinta);
        c.drawCircle(cx + 0.7f * r, cy + 0.15f * r, 0.45f * r, tinta);
        c.drawRect(cx - 0.55f * r, cy + 0.1f * r, cx + 0.7f * r, cy + 0.6f * r, tinta);
    }

    private void sol(Canvas c, float cx, float cy, float r) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFFFFD54A);
        c.drawCircle(cx, cy, r * 0.55f, tinta);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(r * 0.16f);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(i * 45);
            c.drawLine(cx + (float) Math.cos(ang) * r * 0.75f, cy + (float) Math.sin(ang) * r * 0.75f,
                    cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r, tinta);
        }
        tinta.setStyle(Paint.Style.FILL);
    }

    /**
     * Slanted rain strokes below a cloud of radius r.
     */
    private void gotas(Canvas c, float cx, float cy, float r, int qtd) {
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(r * 0.17f);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setColor(AZUL_CHUVA);
        for (int i = 0; i < qtd; i++) {
            // Spreads qtd drops evenly across 1.1 r. A single drop is centred, and Math.max keeps
            // the spacing from dividing by zero.
            float x = cx - 0.55f * r + i * (1.1f * r / Math.max(1, qtd - 1));
            if (qtd == 1) x = cx;
            c.drawLine(x, cy + 0.7f * r, x - 0.18f * r, cy + 1.15f * r, tinta);
        }
        tinta.setStyle(Paint.Style.FILL);
    }

    private void raio(Canvas c, float cx, float cy, float r) {
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFFFFD54A);
        caminho.reset();
        caminho.moveTo(cx + 0.15f * r, cy + 0.2f * r);
        caminho.lineTo(cx - 0.35f * r, cy + 0.85f * r);
        caminho.lineTo(cx, cy + 0.85f * r);
        caminho.lineTo(cx - 0.15f * r, cy + 1.4f * r);
        caminho.lineTo(cx + 0.5f * r, cy + 0.6f * r);
        caminho.lineTo(cx + 0.12f * r, cy + 0.6f * r);
        caminho.close();
        c.drawPath(caminho, tinta);
    }

    /**
     * Maps a weather name to a drawn icon. Null and unknown names fall back to a plain grey cloud.
     */
    private void icone(Canvas c, String tipo, float cx, float cy, float r) {
        String t = tipo == null ? "" : tipo;
        switch (t) {
            case "sol":
                sol(c, cx, cy, r);
                break;

            case "lua":
                lua(c, cx, cy, r);
                break;

            case "chuva_forte":
                nuvem(c, cx, cy - 0.3f * r, 0.85f * r, 0xFF737A8E);
                gotas(c, cx, cy - 0.3f * r, 0.85f * r, 3);
                break;
            case "chuva":
                nuvem(c, cx, cy - 0.3f * r, 0.85f * r, 0xFF9AA3B2);
                gotas(c, cx, cy - 0.3f * r, 0.85f * r, 2);
                break;
            case "chuva_fraca":
                nuvem(c, cx, cy - 0.3f * r, 0.85f * r, 0xFF9AA3B2);
                gotas(c, cx, cy - 0.3f * r, 0.85f * r, 1);
                break;
            case "granizo":
                nuvem(c, cx, cy - 0.35f * r, 0.85f * r, 0xFF6B707F);
                tinta.setStyle(Paint.Style.FILL);
                tinta.setColor(0xFFE8F1FF);
                for (int i = -1; i <= 1; i++)
                    c.drawCircle(cx + i * 0.5f * r, cy + 0.7f * r, 0.14f * r, tinta);
                break;
            case "trovoada":
                nuvem(c, cx, cy - 0.35f * r, 0.85f * r, 0xFF6B707F);
                raio(c, cx, cy - 0.35f * r, 0.85f * r);
                break;
            case "geada":
                tinta.setStyle(Paint.Style.STROKE);
                tinta.setStrokeWidth(r * 0.14f);
                tinta.setStrokeCap(Paint.Cap.ROUND);
                tinta.setColor(0xFF9ED8FF);
                for (int i = 0; i < 3; i++) {
                    double a = Math.toRadians(90 + 60 * i);
                    c.drawLine(cx - (float) Math.cos(a) * r * 0.85f, cy - (float) Math.sin(a) * r * 0.85f,
                            cx + (float) Math.cos(a) * r * 0.85f, cy + (float) Math.sin(a) * r * 0.85f, tinta);
                }
                tinta.setStyle(Paint.Style.FILL);
                break;
            case "neblina":
                nuvem(c, cx, cy - 0.25f * r, 0.85f * r, 0xFFB5B9C2);
                tinta.setStyle(Paint.Style.STROKE);
                tinta.setStrokeWidth(r * 0.16f);
                tinta.setStrokeCap(Paint.Cap.ROUND);
                tinta.setColor(0xFFB5B9C2);
                c.drawLine(cx - 0.8f * r, cy + 0.7f * r, cx + 0.8f * r, cy + 0.7f * r, tinta);
                c.drawLine(cx - 0.5f * r, cy + 1.05f * r, cx + 0.9f * r, cy + 1.05f * r, tinta);
                tinta.setStyle(Paint.Style.FILL);
                break;
            case "parcial":
                sol(c, cx - 0.35f * r, cy - 0.3f * r, 0.7f * r);
                nuvem(c, cx + 0.1f * r, cy + 0.2f * r, 0.8f * r, 0xFFC9CDD6);
                break;
            case "lua_parcial":
                lua(c, cx - 0.3f * r, cy - 0.3f * r, 0.7f * r);
                nuvem(c, cx + 0.1f * r, cy + 0.2f * r, 0.8f * r, 0xFFC9CDD6);
                break;
            default:
                nuvem(c, cx, cy, 0.85f * r, 0xFFC9CDD6);
        }
    }

    /**
     * Small badge: a dark rim and a coloured disc, with two bars for "neblina" or a dark dot for
     * any other type.
     */
    private void selo(Canvas c, String tipo, float cx, float cy, float r) {

        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFF121214);
        c.drawCircle(cx, cy, r + 2, tinta);
        tinta.setColor(tipo.equals("frio") ? 0xFF7FE0F5
                : tipo.equals("neblina") ? 0xFFB5B9C2 : AZUL_CHUVA);
        c.drawCircle(cx, cy, r, tinta);

        tinta.setColor(0xFF121214);
        if (tipo.equals("neblina")) {
            c.drawRect(cx - r * 0.6f, cy - r * 0.2f, cx + r * 0.6f, cy, tinta);
            c.drawRect(cx - r * 0.6f, cy + r * 0.25f, cx + r * 0.6f, cy + r * 0.45f, tinta);
        } else c.drawCircle(cx, cy + r * 0.1f, r * 0.32f, tinta);
    }

    /**
     * Cloud with a lightning bolt, sized in dp, for the weather warning card.
     */
    private void nuvemComRaio(Canvas c, float cx, float cy) {
        float dp = densidade;
        tinta.setStyle(Paint.Style.FILL);
        tinta.setColor(0xFFE9E6FF);
        c.drawCircle(cx - 8 * dp, cy + 2 * dp, 11 * dp, tinta);
        c.drawCircle(cx + 6 * dp, cy - 4 * dp, 14 * dp, tinta);
        c.drawCircle(cx + 18 * dp, cy + 3 * dp, 9 * dp, tinta);
        c.drawRect(cx - 8 * dp, cy + 2 * dp, cx + 18 * dp, cy + 12 * dp, tinta);
        tinta.setColor(0xFFFFD54A);
        caminho.reset();
        caminho.moveTo(cx + 3 * dp, cy + 4 * dp);
        caminho.lineTo(cx - 5 * dp, cy + 17 * dp);
        caminho.lineTo(cx + 2 * dp, cy + 17 * dp);
        caminho.lineTo(cx - 2 * dp, cy + 28 * dp);
        caminho.lineTo(cx + 12 * dp, cy + 11 * dp);
        caminho.lineTo(cx + 5 * dp, cy + 11 * dp);
        caminho.close();
        c.drawPath(caminho, tinta);
    }

    private static String distanciaCurta(int m) {
        // Below 950 m, rounds to the nearest 10 m with a floor of 10. Examples: 437 → "440 m", 945
        // → "950 m", 0 → "10 m".
        if (m < 950) return Math.max(10, Math.round(m / 10f) * 10) + " m";
        // From 950 m, one decimal in km with a comma. Example: 2480 → "2,5 km".
        return String.format(Locale.US, "%.1f km", m / 1000d).replace('.', ',');
    }
}
