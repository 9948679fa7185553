package br.com.garvavo.beerota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.app.Dialog;
import android.app.Presentation;
import android.hardware.display.VirtualDisplay;

import br.com.garvavo.beerota.carro.CarroDiag;
import br.com.garvavo.beerota.miolo.MioloRegras;
import br.com.garvavo.beerota.stubs.AdbDoCarroFalso;
import br.com.garvavo.beerota.stubs.ServidorBeeRota;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AtualizadorTest {
    static final long NOVO = 2026121500L;
    static final String CASCA = "35e46714a7d74e07";

    private File arquivos;
    private ServidorBeeRota servidor;
    private Application app;

    @Before
    public void abrir() throws Exception {
        app = RuntimeEnvironment.getApplication();
        arquivos = Files.createTempDirectory("pacotes").toFile();
        ServidorBeeRota.confiar();
        servidor = new ServidorBeeRota(0, arquivos);
    }

    @After
    public void fechar() { servidor.close(); }

    /** O pacote novo já baixado e conferido numa abertura anterior, esperando a vez. */
    static void pacoteNaGaveta(Context c) throws Exception {
        File pasta = new File(c.getFilesDir(), "miolo/" + NOVO);
        pasta.mkdirs();
        Files.write(new File(pasta, "index.html").toPath(), "<p>dez</p>".getBytes(StandardCharsets.UTF_8));
        c.getSharedPreferences("beerota_miolo", Context.MODE_PRIVATE).edit()
            .putLong("novo", NOVO).putString("novoNome", "dez").putString("novoCasca", CASCA).commit();
    }

    @Test
    public void baixarRecusaOPacoteSemAAssinaturaDoBeeRota() throws Exception {
        final long NOVO = AtualizadorTest.NOVO + 100;
        File zip = new File(arquivos, "baixar/car/" + NOVO + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write("<p>dez</p>".getBytes(StandardCharsets.UTF_8));
        }
        byte[] b = Files.readAllBytes(zip.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sha.append(String.format("%02x", x));
        // Assinado, mas com uma chave que não é a do beeRota.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        s.update(MioloRegras.texto(NOVO, "dez", CASCA, sha.toString(), b.length).getBytes(StandardCharsets.UTF_8));
        String base = servidor.base() + "/";
        JSONObject pedido = new JSONObject().put("base", base).put("versao", NOVO).put("nome", "dez")
            .put("casca", CASCA).put("url", base + "baixar/car/" + NOVO + ".zip").put("sha256", sha)
            .put("tamanho", b.length).put("assinatura", Base64.getEncoder().encodeToString(s.sign()));

        Ponte p = Ponte.abrir();
        assertEquals("a assinatura do pacote não confere; não foi baixado", erro(p, pedido));
        assertEquals("endereço fora do site do beeRota",
            erro(p, new JSONObject(pedido.toString()).put("url", base + "outro/" + NOVO + ".zip")));
        assertEquals("feito para outra versão do app instalado",
            erro(p, new JSONObject(pedido.toString()).put("casca", "outra")));
        assertEquals("não é mais novo que o app instalado",
            erro(p, new JSONObject(pedido.toString()).put("versao", 2026111112L)));

        JSONObject e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertTrue(e.getBoolean("ligado"));
        assertFalse(e.getLong("novo") == NOVO);
        assertFalse(new File(app.getFilesDir(), "miolo/" + NOVO).exists());
    }

    private static String erro(Ponte p, JSONObject pedido) throws Exception {
        JSONObject r = p.chamar("AtualizadorDireto", "baixar", pedido);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    @Test
    public void trocarAgoraEConfirmarFicaComOPacoteNovo() throws Exception {
        pacoteNaGaveta(app);
        Ponte p = Ponte.abrir();
        assertEquals("public", p.activity.getBridge().getServerBasePath());
        p.chamar("AtualizadorDireto", "trocarAgora", null);
        String pasta = new File(app.getFilesDir(), "miolo/" + NOVO).getAbsolutePath();
        assertEquals(pasta, p.activity.getBridge().getServerBasePath());
        JSONObject e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertEquals(NOVO, e.getLong("servindo"));
        assertEquals(1, e.getInt("tentativas"));

        JSONObject r = p.chamar("AtualizadorDireto", "confirmar", null).getJSONObject("data");
        assertTrue(r.getBoolean("confirmado"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(pasta, p.activity.getBridge().getServerBasePath());
        e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertEquals(NOVO, e.getLong("ativo"));
        assertEquals(0, e.getLong("novo"));
    }

    @Test
    public void semConfirmarEm40sVoltaParaOApk() throws Exception {
        pacoteNaGaveta(app);
        Ponte p = Ponte.abrir();
        p.chamar("AtualizadorDireto", "trocarAgora", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(p.activity.getBridge().getServerBasePath().endsWith("/" + NOVO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("public", p.activity.getBridge().getServerBasePath());
        JSONObject e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertEquals(NOVO, e.getLong("ruim"));
        assertEquals(0, e.getLong("novo"));
    }

    @Test
    public void instalaNoCarroPeloAdb() throws Exception {
        Ponte p = Ponte.abrir();
        assertEquals("desligado", p.chamar("AtualizadorDireto", "preparar", null)
            .getJSONObject("data").getString("resposta"));
        byte[] apk = "APK de teste do carro".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(arquivos, "beerota-car.apk").toPath(), apk);
        try (AdbDoCarroFalso carro = new AdbDoCarroFalso(5555, Files.createTempDirectory("carro").toFile())) {
            assertEquals("pronto", p.chamar("AtualizadorDireto", "preparar", null)
                .getJSONObject("data").getString("resposta"));
            JSONObject r = p.chamar("AtualizadorDireto", "instalar",
                new JSONObject().put("url", servidor.base() + "/beerota-car.apk"));
            assertEquals("ok", r.getJSONObject("data").getString("resposta"));
            assertArrayEquals(apk, Files.readAllBytes(carro.arquivo("/data/local/tmp/beerota-car.apk").toPath()));
            assertTrue(carro.comandos.get(carro.comandos.size() - 1).contains("pm install -r /data/local/tmp/beerota-car.apk"));
            // A chave já aceita entra de novo pela assinatura.
            assertEquals("pronto", p.chamar("AtualizadorDireto", "preparar", null)
                .getJSONObject("data").getString("resposta"));
        }
    }

    @Test
    public void chaveDoCarroAssinaOQueOServidorConfere() throws Exception {
        Ponte p = Ponte.abrir();
        JSONObject rc = p.chamar("AtualizadorDireto", "chave", null);
        assertTrue(rc.toString(), rc.getBoolean("success"));
        String publica = rc.getJSONObject("data").getString("publica");
        JSONObject r = p.chamar("AtualizadorDireto", "assinar", new JSONObject().put("marca", "byd")
            .put("placa", "ABC1D23").put("corpo", "{\"km\":1200}")).getJSONObject("data");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publica))));
        s.update(("beerota-byd\nBYD\nABC1D23\n" + r.getLong("ts") + "\n"
            + hex(MessageDigest.getInstance("SHA-256").digest("{\"km\":1200}".getBytes(StandardCharsets.UTF_8))))
            .getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(r.getString("assinatura"))));
        JSONObject e = p.chamar("AtualizadorDireto", "estado", null).getJSONObject("data");
        assertFalse(e.getBoolean("servicoDaByd"));
        assertEquals(android.os.Build.MODEL, e.getString("modelo"));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void painelNaSegundaTelaLigaComOAppEDesligaNoFim() throws Exception {
        // O carro expõe o painel como uma segunda tela pública de apresentação.
        VirtualDisplay painel = app.getSystemService(DisplayManager.class).createVirtualDisplay("painel",
            480, 240, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
        int id = painel.getDisplay().getDisplayId();
        Ponte p = Ponte.abrir();
        assertTrue(CarroDiag.linhas().toString(), CarroDiag.linhas().toString().contains("painel: desenhando na tela " + id));
        Dialog aberto = ShadowDialog.getLatestDialog();
        assertTrue(aberto instanceof Presentation && aberto.isShowing());
        p.fechar();
        assertFalse(aberto.isShowing());
    }

    @Test
    public void regrasDaAbertura() {
        MioloRegras.Estado e = new MioloRegras.Estado();
        e.novo = NOVO; e.novoCasca = CASCA;
        // APK novo: abre do APK, o pacote continua na gaveta.
        assertEquals(0, MioloRegras.aoAbrir(e, 2026111112L, CASCA, true));
        assertEquals(NOVO, e.novo);
        // O pendente é servido no máximo duas vezes; na terceira vira ruim.
        assertEquals(NOVO, MioloRegras.aoAbrir(e, 2026111112L, CASCA, false));
        assertEquals(NOVO, MioloRegras.aoAbrir(e, 2026111112L, CASCA, false));
        assertEquals(0, MioloRegras.aoAbrir(e, 2026111112L, CASCA, false));
        assertEquals(NOVO, e.ruim);
        assertEquals("esta versão não abriu neste aparelho", MioloRegras.podeBaixar(e, 2026111112L, CASCA, NOVO, CASCA));
        // Um ativo de outra casca é esquecido.
        e.ativo = NOVO + 1; e.ativoCasca = "outra";
        assertEquals(0, MioloRegras.aoAbrir(e, 2026111112L, CASCA, false));
        assertEquals(0, e.ativo);
        assertNull(MioloRegras.nomeSeguro("../x"));
        assertNull(MioloRegras.nomeSeguro("C:\\x"));
        assertEquals("a/b.js", MioloRegras.nomeSeguro("a\\b.js"));
        assertFalse(MioloRegras.enderecoCerto("https://pacotes.example/baixar/car/1.zip?x", "https://pacotes.example/"));
        assertFalse(MioloRegras.assinaturaConfere("", "x", "y"));
    }
}
