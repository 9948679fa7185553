/*
 * Records diagnostics for the car display: a rolling log of time-stamped short lines, plus atomic
 * counters and last-seen values updated by session, surface, frame, state, tile and exception
 * events. Several recorders add a log line only when their value changes, so calls made every
 * frame do not flood the log. linhas() returns a copy of the log, and resumo() packs the counters
 * and ages in seconds into a JSONObject.
 */
package br.com.garvavo.beerota.carro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Caixa preta do carro.
 *
 * <p>Tudo fica em linhas curtas num diário limitado, e os contadores saem junto no resumo.
 */
public final class CarroDiag {

    /**
     * Once a 41st line arrives, the oldest line is dropped.
     */
    private static final int MAX_LINHAS = 40;
    private static final ArrayDeque<String> linhas = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized registrar.
     */
    private static final java.text.SimpleDateFormat HORA =
        new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);

    public static final AtomicInteger sessoes = new AtomicInteger();
    public static final AtomicInteger superficies = new AtomicInteger();
    public static final AtomicInteger quadros = new AtomicInteger();
    public static final AtomicInteger excecoes = new AtomicInteger();
    /**
     * Nothing in this class increments lockNulo; it is only read, by resumo.
     */
    public static final AtomicInteger lockNulo = new AtomicInteger();
    public static final AtomicInteger tilesFalhas = new AtomicInteger();

    private static volatile boolean sessaoViva;
    private static volatile boolean superficieViva;
    private static volatile long sessaoEm;
    private static volatile long ultimoQuadroEm;
    private static volatile String superficie = "";
    /**
     * -1 means no tile count has been reported yet, which is distinct from a frame with 0 tiles.
     */
    private static volatile int tilesNoQuadro = -1;
    private static volatile long semTilesDesde;
    private static volatile String ultimaExcecao = "";
    private static volatile String ultimaFalhaTile = "";
    private static volatile String ultimaFalhaRegistrada = "";

    // Quadros perdidos na troca de superfície: conta e registra uma vez a cada 20.
    public static final AtomicInteger perdidosNaTroca = new AtomicInteger();

    public static void quadroPerdidoNaTroca() {
        int n = perdidosNaTroca.incrementAndGet();
        // Logs on the 1st, 21st, 41st and every later 20th lost frame.
        if (n % 20 == 1) registrar("carro: quadro perdido na troca da superfície (normal)");
    }
    private static volatile boolean estadoAtivo;
    private static volatile boolean estadoLivre;
    private static volatile boolean estadoTemPos;
    private static volatile long estadoEm;

    private CarroDiag() {}

    /**
     * Synchronized together with linhas() so the deque and the formatter are used by one thread at
     * a time; null lines are ignored.
     */
    public static synchronized void registrar(String linha) {
        if (linha == null) return;
        linhas.addLast(HORA.format(new java.util.Date()) + " " + linha);
        while (linhas.size() > MAX_LINHAS) linhas.removeFirst();
    }

    public static boolean sessaoViva() { return sessaoViva; }

    /**
     * sessaoEm is only set on creation; while closed, resumo reports an age of 0.
     */
    public static void sessao(boolean criada) {
        sessaoViva = criada;
        if (criada) {
            sessaoEm = System.currentTimeMillis();
            sessoes.incrementAndGet();
        }
        registrar(criada ? "carro: tela do beeRota criada" : "carro: tela do beeRota fechada");
    }

    public static void superficie(boolean viva, int w, int h, float densidade) {
        superficieViva = viva;
        if (viva) {
            superficies.incrementAndGet();
            // For example, 800, 480 and 1.5f give "800x480 dpi 2". On destruction the last
            // description is kept.
            superficie = w + "x" + h + " dpi " + Math.round(densidade);
        }
        registrar(viva
            ? "carro: superfície do mapa " + superficie
            : "carro: superfície do mapa destruída");
    }

    public static void quadroDesenhado() {
        quadros.incrementAndGet();
        ultimoQuadroEm = System.currentTimeMillis();
    }

    /**
     * Registra a exceção com onde ela ocorreu (arquivo:linha). O diário só recebe uma linha
     * quando essa assinatura muda, para não repetir a mesma a cada quadro.
     */
    public static void excecao(String onde, Throwable erro) {
        excecoes.incrementAndGet();
        StackTraceElement[] s = erro.getStackTrace();
        // The location comes from the top stack frame; it is empty when the exception carries no
        // stack trace.
        String ponto = s.length > 0 ? s[0].getFileName() + ":" + s[0].getLineNumber() : "";
        String sig = onde + ": " + erro.getClass().getSimpleName() + " "
            + erro.getMessage() + " " + ponto;
        // Truncation happens before the comparison, so two errors that differ only after 110
        // characters count as the same.
        if (sig.length() > 110) sig = sig.substring(0, 110);
        if (!sig.equals(ultimaExcecao)) registrar("erro " + sig);
        ultimaExcecao = sig;
    }

    /** Só vira linha quando algo MUDA. */
    public static void estado(boolean ativo, boolean livre, boolean temPos) {
        // The timestamp updates on every call, even without a change, so estadoHaS shows time
        // since the last report. Because the fields start false, a first call with all false logs
        // nothing.
        estadoEm = System.currentTimeMillis();
        if (ativo == estadoAtivo && livre == estadoLivre && temPos == estadoTemPos) return;
        estadoAtivo = ativo;
        estadoLivre = livre;
        estadoTemPos = temPos;
        registrar("estado: rota=" + (ativo ? "sim" : "não")
            + " livre=" + (livre ? "sim" : "não")
            + " posição=" + (temPos ? "sim" : "NÃO"));
    }

    /** Quantos tiles o mapa achou no quadro; registra quando passa de zero para algum ou o contrário. */
    public static void tiles(int noQuadro) {
        long agora = System.currentTimeMillis();
        if (noQuadro == 0) {
            // The start time is kept across consecutive empty frames and cleared as soon as a
            // frame has tiles.
            if (tilesNoQuadro != 0 || semTilesDesde == 0) semTilesDesde = agora;
        } else {
            semTilesDesde = 0;
        }
        // Logs only when crossing between zero and non-zero. From -1, a 0 logs but a 5 does not; 5
        // to 7 logs nothing; 7 to 0 logs.
        if ((tilesNoQuadro == 0) != (noQuadro == 0)) {
            registrar(noQuadro == 0
                ? "mapa: nenhum tile pronto"
                : "mapa: " + noQuadro + " tiles prontos");
        }
        tilesNoQuadro = noQuadro;
    }

    public static long semTilesHa() {
        // Returns 0 while tiles are present, otherwise the milliseconds since the empty stretch
        // began.
        return semTilesDesde == 0 ? 0 : System.currentTimeMillis() - semTilesDesde;
    }

    public static void falhaTile(String motivo) {
        tilesFalhas.incrementAndGet();
        ultimaFalhaTile = motivo;
        // Compares only with the last logged reason, so alternating reasons A, B, A produce three
        // lines.
        if (!motivo.equals(ultimaFalhaRegistrada)) {
            ultimaFalhaRegistrada = motivo;
            registrar("mapa: tile falhou (" + motivo + ")");
        }
    }

    public static synchronized List<String> linhas() { return new ArrayList<>(linhas); }

    /** Resumo curto para juntar ao status. */
    public static JSONObject resumo() {
        JSONObject o = new JSONObject();
        try {
            long agora = System.currentTimeMillis();
            o.put("sessaoViva", sessaoViva);
            o.put("sessaoHaS", sessaoViva ? (agora - sessaoEm) / 1000 : 0);
            o.put("sessoes", sessoes.get());
            o.put("superficieViva", superficieViva);
            o.put("superficies", superficies.get());
            o.put("superficie", superficie);
            o.put("quadros", quadros.get());
            // -1 marks that no frame has been drawn yet; the ages here are whole seconds.
            o.put("ultimoQuadroHaS", ultimoQuadroEm == 0 ? -1 : (agora - ultimoQuadroEm) / 1000);
            o.put("excecoes", excecoes.get());
            o.put("ultimaExcecao", ultimaExcecao);
            o.put("lockNulo", lockNulo.get());
            o.put("perdidosNaTroca", perdidosNaTroca.get());
            o.put("estadoAtivo", estadoAtivo);
            o.put("estadoLivre", estadoLivre);
            o.put("estadoTemPos", estadoTemPos);
            o.put("estadoHaS", estadoEm == 0 ? -1 : (agora - estadoEm) / 1000);
            o.put("tilesNoQuadro", tilesNoQuadro);
            o.put("semTilesHaS", semTilesHa() / 1000);
            o.put("tilesFalhas", tilesFalhas.get());
            o.put("ultimaFalhaTile", ultimaFalhaTile);
        } catch (Exception ignorado) {}
        return o;
    }
}
