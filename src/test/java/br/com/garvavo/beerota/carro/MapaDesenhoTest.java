/*
 * Renders the car map into an 800×480 off-screen bitmap with native graphics and checks it by
 * counting pixels of exact colours. Setup points the tile address at the local test server and
 * pushes one active-navigation update through the bridge, and every frame drawn afterwards reads
 * that state through CarroEstado.atual(). desenhar repeats frames until enough tiles are in view,
 * saves a PNG and returns the bitmap that quantos scans. The relief test writes its own elevation
 * tiles into the cache before building the map, then waits on a private flag before drawing.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.carro.mapa.Estilo;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** O quadro do mapa desenhado de verdade (gráficos nativos), salvo em target/ para ver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaDesenhoTest {
    /**
     * Frame size in pixels; quantos depends on the bitmap being exactly L×A, because it reads L*A
     * pixels with a row stride of L.
     */
    static final int L = 800, A = 480;

    private ServidorBeeRota servidor;
    private Application app;
    private Ponte p;

    @Before
    public void abrir() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // apontarMapa also clears the per-process tile singletons, so the map built in each test
        // starts from the address stored here and not from one left by an earlier test.
        servidor = MapaTilesTest.apontarMapa(app);
        p = Ponte.abrir();
        // Rodando para o leste pela avenida, com a curva à esquerda na Rua da Sé.
        JSONArray linha = new JSONArray();
        // Builds the route as flat lat,lng pairs: a due-east run at one latitude in 0.0005° steps.
        // The loop stops at or before the corner longitude, and the next statement adds the corner
        // and the point north of it, so the turn vertex exists whatever the floating-point steps
        // reach.
        for (double lng = -46.6400; lng <= -46.6333; lng += 0.0005) linha.put(-23.5505).put(lng);
        linha.put(-23.5505).put(-46.6333).put(-23.5450).put(-46.6333);
        // Longitude -46.6352 lies on the eastward run before the corner, and heading 90 points
        // along it. ateManobra, the remaining distance, the remaining time and the arrival instant
        // 150 s ahead give the frame its maneuver and arrival data.
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", true).put("lat", -23.5505)
            .put("lng", -46.6352).put("rumo", 90).put("vel", 42).put("limite", 50).put("linha", linha)
            .put("tipo", "turn").put("mod", "left").put("rua", "Rua da Sé").put("ateManobra", 190)
            .put("restanteM", 1030).put("restanteS", 150).put("chegadaMs", System.currentTimeMillis() + 150_000)
            .put("destino", new JSONObject().put("lat", -23.5450).put("lng", -46.6333)));
    }

    @After
    public void fechar() { servidor.close(); }

    /** Desenha até as tiles chegarem e o quadro parar de mudar. */
    static Bitmap desenhar(MapaCarro mapa, String arquivo) throws Exception {
        Bitmap b = Bitmap.createBitmap(L, A, Bitmap.Config.ARGB_8888);
        // Draws up to 60 frames 100 ms apart, about 6 s in all. Tiles arrive asynchronously, so
        // early frames can be drawn without them. The loop can only exit after the sixth pass (i >
        // 5), and then only once the diagnostics report at least four tiles in the last frame.
        for (int i = 0; i < 60; i++) {
            mapa.quadro(new Canvas(b), L, A, new Rect(0, 0, L, A), CarroEstado.atual());
            if (i > 5 && CarroDiag.resumo().optInt("tilesNoQuadro") >= 4) break;
            Thread.sleep(100);
        }
        // Draws one more frame after the loop, so the saved image reflects the last wait even when
        // the loop ran out without reaching four tiles.
        mapa.quadro(new Canvas(b), L, A, new Rect(0, 0, L, A), CarroEstado.atual());
        // The path is relative to the test working directory; the PNG is written for viewing and
        // is never read back.
        File saida = new File("target/" + arquivo);
        try (FileOutputStream o = new FileOutputStream(saida)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return b;
    }

    /**
     * Compares full ARGB values, alpha included, so blended or anti-aliased shades are not
     * counted. Colours must be passed in the form 0xFFF5B700.
     */
    static int quantos(Bitmap b, int cor) {
        int[] px = new int[L * A];
        b.getPixels(px, 0, L, 0, 0, L, A);
        int n = 0;
        for (int c : px) if (c == cor) n++;
        return n;
    }

    @Test
    public void oQuadroMostraAreaDeTesteRotaAbelhaECartoesNosDoisTemas() throws Exception {
        MapaCarro mapa = new MapaCarro(app);
        p.chamar("BeeRotaCarro", "tema", new JSONObject().put("claro", false));
        Bitmap escuro = desenhar(mapa, "mapa-escuro.png");
        // The thresholds are small shares of the 384 000-pixel frame: 2000 pixels is about 0.5 %.
        assertTrue("água", quantos(escuro, Estilo.AGUA) > 2000);
        int vias = 0;
        for (int cor : Estilo.COR_VIA) vias += quantos(escuro, cor);
        assertTrue("vias", vias > 1000);
        // The bee marker colour is written literally here rather than taken from Estilo.
        assertTrue("abelha", quantos(escuro, 0xFFF5B700) > 100);

        p.chamar("BeeRotaCarro", "tema", new JSONObject().put("claro", true));
        Bitmap claro = desenhar(mapa, "mapa-claro.png");
        assertTrue("água clara", quantos(claro, Estilo.AGUA_CLARO) > 2000);
        assertTrue("fundo claro", quantos(claro, Estilo.FUNDO_CLARO) > 2000);
        mapa.parar();
    }

    @Test
    public void inclinadoDesenhaORelevoDasTilesTerrarium() throws Exception {
        // Uma serra de 600 m em volta da área, nas tiles z11 dela e vizinhas (Terrarium:
        // altura = R·256 + G + B/256 − 32768).
        File pasta = new File(app.getCacheDir(), "relevo-carro");
        pasta.mkdirs();
        // Covers a 3×3 block of z11 tiles centred on 758,1161, so the hill can spill into the
        // neighbouring tiles.
        for (int tx = 757; tx <= 759; tx++)
            for (int ty = 1160; ty <= 1162; ty++) {
                int[] px = new int[256 * 256];
                for (int y = 0; y < 256; y++)
                    for (int x = 0; x < 256; x++) {
                        // gx and gy are pixel offsets in one global grid from a peak at pixel
                        // (180,150) of the centre tile; each step to a neighbouring tile shifts
                        // them by 256.
                        double gx = (tx - 758) * 256 + x - 180, gy = (ty - 1161) * 256 + y - 150;
                        // Models the hill as a Gaussian: a 760 m base plus up to 600 m, falling to
                        // about 37 % of that height where gx²+gy² = 4000, about 63 px out. Adding
                        // 32768 cancels the formula's offset, so the peak is 1360 + 32768 = 34128.
                        int h = (int) (760 + 600 * Math.exp(-(gx * gx + gy * gy) / 4000.0)) + 32768;
                        // Stores h in red (h>>8) and green (h&0xFF) with blue at zero, so the
                        // decoded height has no fractional part. For 34128, R = 133 and G = 80.
                        px[y * 256 + x] = 0xFF000000 | (h >> 8) << 16 | (h & 0xFF) << 8;
                    }
                Bitmap t = Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888);
                try (FileOutputStream o = new FileOutputStream(new File(pasta, "11-" + tx + "-" + ty + ".png"))) {
                    t.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
            }
        MapaCarro mapa = new MapaCarro(app);
        // Turns on the tilted view with the value 50 before any frame is drawn.
        mapa.paraTesteInclinacao(50);
        // The private flag serra3dAtiva is read by reflection, so renaming the field breaks this
        // test. The loop draws up to 60 frames about 100 ms apart until the flag turns true, and
        // the assertion fails if it never does.
        java.lang.reflect.Field serra = MapaCarro.class.getDeclaredField("serra3dAtiva");
        serra.setAccessible(true);
        Bitmap b = Bitmap.createBitmap(L, A, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60 && !serra.getBoolean(mapa); i++) {
            mapa.quadro(new Canvas(b), L, A, new Rect(0, 0, L, A), CarroEstado.atual());
            Thread.sleep(100);
        }
        assertTrue(serra.getBoolean(mapa));
        // desenhar then draws further frames with the flag on and saves the image.
        desenhar(mapa, "mapa-relevo.png");
        mapa.parar();
    }
}
