/*
 * Exercises the car map's tile pipeline: downloading over HTTP with a disk cache, keeping tiles
 * along a saved route, decoding vector tiles (MVT) into drawable geometry, and reading tiles from
 * a PMTiles archive built byte by byte in the test. apontarMapa and novoProcesso are also used by
 * MapaDesenhoTest. The first stores a tile address template for the local server in the mapa_carro
 * preferences. The second sets the process-wide singleton fields to null so the next lookup has to
 * create them again. Order matters: clear the singletons first, then let a map read the new
 * address.
 */
package br.com.garvavo.beerota.carro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.car.app.SurfaceContainer;

import br.com.garvavo.beerota.Ponte;
import br.com.garvavo.beerota.carro.mapa.MapaTiles;
import br.com.garvavo.beerota.carro.mapa.Mvt;
import br.com.garvavo.beerota.carro.mapa.PmTiles;
import br.com.garvavo.beerota.carro.mapa.TileGeo;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapaTilesTest {
    /** A tile z14 da Praça da Sé, no meio da área de teste. */
    static final int X = 6069, Y = 9295;

    private ServidorBeeRota servidor;
    private Application app;

    /** O endereço das tiles aponta para o stand-in (o que o TileJSON daria, guardado). */
    static ServidorBeeRota apontarMapa(Context app) throws Exception {
        ServidorBeeRota.confiar();
        ServidorBeeRota s = new ServidorBeeRota(0);
        novoProcesso();
        // The template and a modelo_em set to the current time are written with commit(), which is
        // synchronous, so they are in place before any map reads them. {z}, {x} and {y} are filled
        // in for each tile.
        app.getSharedPreferences("mapa_carro", Context.MODE_PRIVATE).edit()
            .putString("modelo", s.base() + "/tiles/{z}/{x}/{y}.pbf")
            .putLong("modelo_em", System.currentTimeMillis()).commit();
        return s;
    }

    /** O MapaTiles e o RelevoTiles são um por processo e guardam as pastas do app que os criou. */
    static void novoProcesso() throws Exception {
        // Sets the static field instancia to null on both classes; if that field name changes,
        // getDeclaredField throws.
        for (Class<?> k : new Class<?>[] {MapaTiles.class, br.com.garvavo.beerota.carro.mapa.RelevoTiles.class}) {
            java.lang.reflect.Field unico = k.getDeclaredField("instancia");
            unico.setAccessible(true);
            unico.set(null, null);
        }
    }

    @Before
    public void abrir() throws Exception {
        app = RuntimeEnvironment.getApplication();
        servidor = apontarMapa(app);
    }

    @After
    public void fechar() { servidor.close(); }

    @Test
    public void oMapaDesenhaNaSuperficieDoCarroComAsTilesDoServidor() throws Exception {
        Ponte p = Ponte.abrir();
        Carro c = Carro.abrir();
        p.chamar("BeeRotaCarro", "atualizar", new JSONObject().put("ativo", false).put("livre", true)
            .put("lat", -23.5505).put("lng", -46.6333).put("rumo", 0));
        // Takes the map from the surface callback registered on c.alertas.
        MapaCarro mapa = (MapaCarro) c.alertas.getSurfaceCallback();
        // Gives the callback a real Surface, backed by a SurfaceTexture, to draw into; the
        // container is 800×480 at density 160.
        Surface superficie = new Surface(new SurfaceTexture(false));
        SurfaceContainer tela = new SurfaceContainer(superficie, 800, 480, 160);
        mapa.onSurfaceAvailable(tela);
        // Waits until more than three frames were drawn and the last one had at least one tile.
        p.esperar("os quadros com tiles", () -> CarroDiag.resumo().optInt("quadros") > 3
            && CarroDiag.resumo().optInt("tilesNoQuadro") > 0);
        // A tile veio do servidor e ficou no disco.
        File disco = new File(app.getCacheDir(), "mapa-carro/14_" + X + "_" + Y + ".pbf");
        assertTrue(disco.exists());
        mapa.onSurfaceDestroyed(tela);
        superficie.release();

        // Sem rede, um processo novo lê a mesma tile do disco.
        servidor.close();
        // With the server closed and the singletons cleared, the new instance starts empty: pronto
        // returns null at first and the tile only later, so the tile can only come from disk.
        novoProcesso();
        MapaTiles novo = MapaTiles.de(app);
        assertNull(novo.pronto(X, Y));
        p.esperar("a tile do disco", () -> novo.pronto(X, Y) != null);
        c.fechar();
    }

    @Test
    public void guardarELimparAsTilesDeUmaRota() throws Exception {
        Ponte p = Ponte.abrir();
        File pasta = new File(app.getFilesDir(), "mapa-carro-rotas/serra");
        // Curta demais: nada.
        p.chamar("BeeRotaCarro", "guardarMapa", new JSONObject().put("id", "serra")
            .put("linha", new JSONArray().put(-23.55).put(-46.63).put(-23.56)));
        // The 300 ms pause gives any background work time to run before the check that the folder
        // is still absent.
        Thread.sleep(300);
        assertFalse(pasta.exists());

        // Sends a line of about 5 km running east-west at one latitude through the area. The wait
        // requires both the z14 tile at X and its eastern neighbour.
        p.chamar("BeeRotaCarro", "guardarMapa", new JSONObject().put("id", "serra")
            .put("linha", new JSONArray().put(-23.5505).put(-46.6600).put(-23.5505).put(-46.6100)));
        p.esperar("as tiles da rota", () -> new File(pasta, "14_" + X + "_" + Y + ".pbf").exists()
            && new File(pasta, "14_" + (X + 1) + "_" + Y + ".pbf").exists());
        // The route folder is expected to carry a .fixo marker file next to its tiles.
        assertTrue(new File(pasta, ".fixo").exists());
        p.chamar("BeeRotaCarro", "limparMapa", new JSONObject().put("id", "serra"));
        p.esperar("a rota limpa", () -> !pasta.exists());
    }

    @Test
    public void decodificaMvtEMontaATile() throws Exception {
        byte[] pbf = new br.com.garvavo.beerota.stubs.MapaFalso().tile(14, X, Y);
        List<Mvt.Camada> camadas = Mvt.ler(pbf);
        String nomes = "";
        for (Mvt.Camada k : camadas) nomes += k.nome + " ";
        // Layers come out in the order they are encoded in the tile; the trailing space comes from
        // the concatenation.
        assertEquals("water landcover landuse building transportation transportation_name ", nomes);
        // Index 5 is transportation_name, following the order checked above.
        Mvt.Camada nomesDeRua = camadas.get(5);
        // name:pt vence name ("Rua da Se").
        assertEquals(1, nomesDeRua.elementos.stream().filter(e -> e.nome.equals("Rua da Sé")).count());
        // The third feature of the transportation layer carries the bridge value, which is read
        // into ponte.
        Mvt.Elemento ponte = camadas.get(4).elementos.get(2);
        assertEquals("bridge", ponte.ponte);
        // geometria decodes the first feature's drawing commands into one float array per line
        // part; this feature has one part.
        List<float[]> linhas = Mvt.geometria(camadas.get(4).elementos.get(0));
        assertEquals(1, linhas.size());
        TileGeo t = TileGeo.de(14, X, Y, pbf);
        assertEquals(1, t.nomes.stream().filter(n -> n.texto.equals("Avenida Beira-Lago")).count());
        // emTiles returns fractional tile coordinates, and truncating them gives the tile indices.
        double[] emTiles = TileGeo.emTiles(-23.5505, -46.6333, 14);
        assertEquals(X, (int) emTiles[0]);
        assertEquals(Y, (int) emTiles[1]);
        // A single point, not a segment, still yields nine tiles with the value 100.
        assertEquals(9, MapaTiles.tilesDaLinha(new double[] {-23.5505, -46.6333}, 100).size());
    }

    @Test
    public void leUmArquivoPmTiles() throws Exception {
        byte[] a = "bloco-a".getBytes(), b = "bloco-b".getBytes();
        // idDoBloco gives the PMTiles tile id, in which lower zooms are numbered first: z0 is 0
        // and the first z1 tile is 1. Neighbouring columns do not necessarily have increasing ids,
        // hence xa and xb.
        long idA = PmTiles.idDoBloco(14, X, Y), idB = PmTiles.idDoBloco(14, X + 1, Y);
        // A raiz vai em ordem de id: o bloco de id menor direto, o outro por uma folha.
        int xa = idA < idB ? X : X + 1, xb = idA < idB ? X + 1 : X;
        long menor = Math.min(idA, idB), maior = Math.max(idA, idB);
        assertEquals(0, PmTiles.idDoBloco(0, 0, 0));
        assertEquals(1, PmTiles.idDoBloco(1, 0, 0));
        // Raiz: o bloco A direto e uma folha que leva ao bloco B.
        byte[] folha = diretorio(new long[] {maior}, new long[] {1}, new long[] {b.length}, new long[] {a.length + 1});
        // Root: the smaller id as block A at offset 0 (stored as 1), and the larger id with run
        // length 0, which marks a pointer to a leaf of length folha.length at the start of the
        // leaf section.
        byte[] raiz = diretorio(new long[] {menor, maior}, new long[] {1, 0}, new long[] {a.length, folha.length}, new long[] {1, 1});
        ByteArrayOutputStream arq = new ByteArrayOutputStream();
        // Builds the 127-byte little-endian v3 header: the magic and version 3, then the root
        // directory at byte 127, the leaf directories right after it, and the tile data after
        // those. Bytes 24–39, the metadata offset and length, stay zero.
        ByteBuffer cab = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        cab.put("PMTiles".getBytes()).put((byte) 3);
        cab.putLong(8, 127).putLong(16, raiz.length);
        cab.putLong(40, 127 + raiz.length).putLong(48, folha.length);
        cab.putLong(56, 127 + raiz.length + folha.length).putLong(64, a.length + b.length);
        // Byte 97 sets internal compression to 1 (none), so the directories are read raw. Bytes
        // 100 and 101 set the zoom range to 0–14, which puts zoom 15 outside.
        cab.put(97, (byte) 1).put(100, (byte) 0).put(101, (byte) 14);
        arq.write(cab.array());
        arq.write(raiz);
        arq.write(folha);
        arq.write(a);
        arq.write(b);
        byte[] tudo = arq.toByteArray();
        // The reader fetches byte ranges through this lambda, which clamps the range to the end of
        // the array like a ranged file read.
        PmTiles p = new PmTiles((ini, tam) -> Arrays.copyOfRange(tudo, (int) ini, (int) Math.min(tudo.length, ini + tam)));
        assertArrayEquals(a, p.bloco(14, xa, Y));
        assertArrayEquals(b, p.bloco(14, xb, Y));
        // Y+1 has no directory entry, so the result is null.
        assertNull(p.bloco(14, X, Y + 1));
        assertNull(p.bloco(15, X, Y));
    }

    /**
     * Serialises a directory in the PMTiles v3 column layout: the entry count, then the ids as
     * deltas from the previous id, the run lengths, the lengths and the offsets, each as a varint.
     * For example, ids {5, 9} are written as 2, 5, 4.
     */
    private static byte[] diretorio(long[] ids, long[] corridas, long[] tams, long[] inis) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, ids.length);
        long antes = 0;
        for (long id : ids) { varint(o, id - antes); antes = id; }
        for (long c : corridas) varint(o, c);
        for (long t : tams) varint(o, t);
        for (long i : inis) varint(o, i);
        return o.toByteArray();
    }

    private static void varint(ByteArrayOutputStream o, long v) {
        // Writes an unsigned LEB128 varint: seven bits per byte, lowest group first, with the high
        // bit set while more bytes follow. For example, 300 becomes 0xAC 0x02.
        while (v >= 0x80) { o.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
        o.write((int) v);
    }
}
