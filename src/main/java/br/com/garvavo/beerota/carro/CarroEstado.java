/*
 * Holds the navigation frame shown in the car as one volatile Dados snapshot and tells registered
 * Ouvinte listeners each time it changes. Frames arrive as JSON, from the phone through
 * atualizarDoApp or from the car side through comecarDoCarro. atualizar parses each key into a
 * fresh Dados, carries the route line, traffic and alternative over from the previous frame when
 * the JSON omits them, swaps the snapshot under the class lock, stamps atualizadoEm and notifies
 * listeners. Readers call atual(), which adjusts the stored frame for the current time. gpsAndou,
 * limparSeVelho and encerrar use the stamp to reposition or clear a stale frame.
 */
package br.com.garvavo.beerota.carro;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** O estado da navegação visto do carro: guarda o último quadro recebido do app e avisa
 *  a quem desenha a cada troca. */
public final class CarroEstado {

    /** Um quadro do que o carro mostra ({@link Ouvinte} é avisado a cada troca). */
    public static final class Dados implements Cloneable {
        /**
         * voz starts true and every other flag starts false; temPos, temClima, temDestino and
         * temAlt say whether the matching fields were filled from the frame.
         */
        public boolean ativo, recalculando, livre, temPos, temClima, temDestino, temAlt, voz = true;
        public boolean grupoAtivo;
        public String grupoNome = "", grupoMeu = "";
        public int grupoPessoas;
        public boolean temGrupoAviso, grupoGrave;
        public String grupoTexto = "";
        public String grupoAvisoChave = "", grupoAvisoTipo = "", grupoAvisoQuem = "";
        public boolean grupoAvisoTemPos;
        public double grupoAvisoLat, grupoAvisoLng;
        public String grupoAvisoId = "";
        /**
         * rcIds, rcRotulos and rcGraves are parallel arrays of one length, at most 8, filled from
         * grupo.rc.
         */
        public String[] rcIds = new String[0];
        public String[] rcRotulos = new String[0];
        public boolean[] rcGraves = new boolean[0];
        public String rcChave = "", rcRotulo = "", rcQuem = "";
        public boolean rcGrave;
        public String rua = "", tipo = "", mod = "";
        public boolean temDepois;
        public String depoisRua = "", depoisTipo = "", depoisMod = "";
        public int depoisDist;
        public int ateManobra, restanteM, restanteS, vel, limite, limiteEst, alt;
        public boolean excesso;
        public long chegadaMs;
        public String pergunta = "", perguntaTipo = "";
        public boolean temAviso;
        public String avisoTipo = "";
        public int avisoDist, avisoVel;
        public double lat, lng, rumo, climaKm, chuvaKm;
        public double destLat, destLng;
        public boolean temInmet;
        public boolean temChuva;
        public int chuvaNivel;
        /** A rota inteira, em pares de coordenadas. */
        public double[] linha = new double[0];
        /** Tráfego por ponto da linha (metade do comprimento de {@code linha}). */
        public int[] trafego = new int[0];
        /** A rota alternativa: vazia quando o quadro disse que não há alternativa. */
        public double[] altLinha = new double[0];
        /**
         * Stays null unless the alternative kept a line and its balao held exactly two numbers.
         */
        public double[] altBalao = null;
        public String altTitulo = "", altSub = "";
        public Radar[] radares = new Radar[0];
        public Lugar[] lugares = new Lugar[0];
        public Piloto[] pilotos = new Piloto[0];
        public int nowcastMin, nowcastKm;
        public String nowcastTipo = "";
        public String nowcastDir = "";
        public boolean nowcastTrov;
        public String agoraIcone = "", agoraMoto = "";
        public int agoraTemp;
        public boolean temTempo;
        public Trecho[] trechos = new Trecho[0];
        /** Até onde da rota o trilho vale (km) e o quanto já foi andado (0–1). */
        public double tempoFim = 1.0, tempoAndou = 0;

        /**
         * Object.clone makes a shallow copy, so arrays and nested objects are shared with the
         * original. Changing a primitive such as lat on the copy, as gpsAndou does, leaves the
         * original frame untouched. The class implements Cloneable, so the catch only rewraps an
         * exception the language will not throw here.
         */
        public Dados copia() {
            try { return (Dados) clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Um lugar da bandeja do usuário, com o mínimo que o mapa desenha. */
    public static final class Lugar {
        public double lat, lng;
        public String letra = "", nome = "";
        /**
         * ARGB colour kept when the frame's cor is missing or Color.parseColor rejects it.
         */
        public int cor = 0xFF3F55D6;
    }

    public static final class Piloto {
        public String id = "", nome = "";
        public double lat, lng;
        public int cor = 0xFF4AA3FF;
        public boolean atras;
    }

    public static final class Radar {
        public double lat, lng;
        public String tipo = "";
        public int vel;
    }

    /** Um trecho do trilho de chuva; {@code pct} = -1 quando não há dado. */
    public static final class Trecho {
        public String icone = "";
        /**
         * pct keeps -1 when the trecho carries no pct key.
         */
        public int nivel, pct = -1, temp;
        public double km;
        public boolean trov;
        public String moto = "";
    }

    /**
     * Called synchronously on the thread that stored or moved the frame.
     */
    public interface Ouvinte { void mudou(Dados d); }

    /**
     * The hooks are volatile so another thread sees them once set; callers copy a hook to a local
     * before the null check, so clearing it concurrently cannot land between check and call.
     */
    public static volatile Consumer<Boolean> aoConexao;
    public static volatile Consumer<JSONObject> aoDestino;
    public static volatile Consumer<JSONObject> aoGrupoIr;
    public static volatile Consumer<String> aoGrupoToque;
    public static volatile BiConsumer<String, Boolean> aoPergunta;
    public static volatile Consumer<String> aoRcComando;
    public static volatile Consumer<String> aoRcEntendido;
    public static volatile Runnable aoSair;

    /**
     * Read without a lock, but every write takes the class lock so gpsAndou's conditional replace
     * cannot overwrite a newer frame.
     */
    private static volatile Dados atual = new Dados();
    /**
     * Wall-clock ms of the last stored frame: 0 before any frame, 1 after comecarDoCarro.
     */
    private static volatile long atualizadoEm = 0;
    private static volatile long jsEm;
    /**
     * Copy-on-write lets a listener register or leave while a notification loop is walking the
     * previous snapshot.
     */
    private static final CopyOnWriteArrayList<Ouvinte> ouvintes = new CopyOnWriteArrayList<>();
    private static volatile boolean temaClaro;
    private static volatile String status = "";

    public static String status() {
        return status;
    }

    /**
     * Null becomes empty, and an unchanged value returns early, so listeners hear only real
     * changes; they receive the current frame and read the text through status().
     */
    public static void status(String novo) {
        if (novo == null) novo = "";
        if (novo.equals(status)) return;
        status = novo;
        avisar();
    }

    public static boolean temaClaro() {
        return temaClaro;
    }

    /**
     * Unlike status, this does not notify listeners.
     */
    public static void definirTema(boolean novoTema) {
        temaClaro = novoTema;
    }

    private CarroEstado() {}

    /** O último Dados recebido, já posicionado para o instante atual. */
    public static Dados atual() {
        // PosicaoNativa.ajustar gets the stored frame, when it was stored and now; gpsAndou relies
        // on whether the returned object is the stored one.
        return PosicaoNativa.ajustar(atual, atualizadoEm, System.currentTimeMillis());
    }

    /**
     * addIfAbsent keeps a listener registered once, so repeated calls do not double notifications.
     */
    public static void ouvir(Ouvinte o) { ouvintes.addIfAbsent(o); }

    public static void parar(Ouvinte o) { ouvintes.remove(o); }

    /**
     * NavegacaoNoCarro is told to leave first, then the aoSair hook runs if set.
     */
    public static void pedirSair() {
        NavegacaoNoCarro.sair();
        Runnable s = aoSair;
        if (s != null) s.run();
    }

    /** Apaga a navegação, o recálculo e o estado deste lado. */
    public static void encerrar() {
        // Resets to an empty Dados (ativo false, no line) but leaves atualizadoEm as it was.
        NavegacaoNoCarro.esquecer();
        RecalculoNoCarro.limpar();
        synchronized (CarroEstado.class) { atual = new Dados(); }
        avisar();
    }

    /** Quando o app mandou o último estado, ou 0 se nunca mandou. */
    public static long jsEm() { return jsEm; }

    /**
     * Reads the stored frame directly, without the time adjustment done by atual().
     */
    public static boolean ativoAgora() { return atual.ativo; }

    /**
     * jsEm is stamped before the filter, so even a frame that is then ignored counts as contact
     * from the app.
     */
    public static void atualizarDoApp(JSONObject c) {
        jsEm = System.currentTimeMillis();
        // A frame without ativo counts as active.
        boolean ativoNoApp = c.optBoolean("ativo", true);
        if (RegrasNoCarro.ignorarEstadoDoApp(NavegacaoNoCarro.ativa(), ativoNoApp)) return;
        if (ativoNoApp) NavegacaoNoCarro.oAppAssumiu();
        atualizar(c);
    }

    /**
     * atualizar stamps the current time and notifies listeners; the stamp is overwritten only
     * afterwards, so listeners inside atualizar still saw the real time.
     */
    static void comecarDoCarro(JSONObject c) {
        atualizar(c);
        // Marca o estado como vindo do próprio carro.
        atualizadoEm = 1;
    }

    /** Limpa a rota guardada se ela já não vem do celular há tempo demais. */
    public static boolean limparSeVelho() {
        // Returns false with nothing changed while navigation runs on the car side; otherwise
        // EstadoVelho decides from ativo and the stamp, and true means the frame was cleared.
        if (NavegacaoNoCarro.ativa()) return false;
        if (!EstadoVelho.navegacaoVelha(atual.ativo, atualizadoEm, System.currentTimeMillis())) {
            return false;
        }
        CarroDiag.registrar("carro: a rota guardada já não vinha do celular; limpa");
        encerrar();
        return true;
    }

    public static void conexao(boolean conectado) {
        Consumer<Boolean> f = aoConexao;
        // An exception from the hook is swallowed so the caller carries on.
        if (f != null) try { f.accept(conectado); } catch (Exception ignorado) {}
    }

    /** A rota alternativa lida do quadro; sem o objeto, mantém a do quadro anterior. */
    static void lerAlternativa(JSONObject altJ, Dados m, Dados ant) {
        // No object keeps the previous alternative; an object whose linha is missing or too short
        // clears it.
        if (altJ == null) {
            m.altLinha = ant.altLinha; m.altBalao = ant.altBalao; m.altTitulo = ant.altTitulo;
            m.altSub = ant.altSub;
            return;
        }
        JSONArray ln = altJ.optJSONArray("linha");
        // Descarta a última coordenada de uma lista ímpar.
        int n = ln == null ? 0 : ln.length() - ln.length() % 2;
        // Example: a linha of 7 numbers gives n = 6, three points; one of 3 numbers gives n = 2
        // and ends empty below.
        double[] l = new double[n];
        for (int i = 0; i < n; i++) l[i] = ln.optDouble(i);
        // Menos de dois pontos não forma linha.
        if (n < 4) l = new double[0];
        m.altLinha = l;
        JSONArray b = altJ.optJSONArray("balao");
        m.altBalao = l.length > 0 && b != null && b.length() == 2
            ? new double[]{b.optDouble(0), b.optDouble(1)} : null;
        // Title and subtitle are kept only when a line survived, so an empty alternative never
        // shows text.
        m.altTitulo = l.length > 0 ? altJ.optString("titulo", "") : "";
        m.altSub = l.length > 0 ? altJ.optString("sub", "") : "";
    }

    /**
     * Builds a whole new Dados from c: absent keys take defaults, except the line, traffic and
     * alternative, which come from ant, the frame read once at the start.
     */
    public static void atualizar(JSONObject c) {
        Dados m = new Dados();
        Dados ant = atual;
        m.ativo = c.optBoolean("ativo", true);
        m.recalculando = c.optBoolean("recalculando", false);
        m.ateManobra = c.optInt("ateManobra", 0);
        m.rua = c.optString("rua", "");
        m.tipo = c.optString("tipo", "");
        m.mod = c.optString("mod", "");
        JSONObject d = c.optJSONObject("depois");
        // temDepois follows the mere presence of depois; its texto key fills depoisRua.
        if (d != null) { m.temDepois = true; m.depoisRua = d.optString("texto", "");
            m.depoisTipo = d.optString("tipo", ""); m.depoisMod = d.optString("mod", "");
            m.depoisDist = d.optInt("dist", 0); }
        m.restanteM = c.optInt("restanteM", 0);
        m.restanteS = c.optInt("restanteS", 0);
        m.chegadaMs = c.optLong("chegadaMs", 0);
        m.vel = c.optInt("vel", 0);
        m.limite = c.optInt("limite", 0);
        m.limiteEst = c.optInt("limiteEst", 0);
        JSONObject p = c.optJSONObject("pergunta");
        // A pergunta without a non-empty chave leaves both question fields empty.
        if (p != null && !p.optString("chave", "").isEmpty()) {
            m.pergunta = p.optString("chave", "");
            m.perguntaTipo = p.optString("tipo", "");
        }
        JSONObject av = c.optJSONObject("aviso");
        if (av != null) { m.temAviso = true; m.avisoTipo = av.optString("tipo", "");
            m.avisoDist = av.optInt("dist", 0); m.avisoVel = av.optInt("vel", 0); }
        JSONObject ga = c.optJSONObject("grupoAviso");
        // The group notice needs a non-empty texto; a position counts only with both lat and lng
        // keys, otherwise the coordinates stay 0.
        if (ga != null && !ga.optString("texto", "").isEmpty()) {
            m.temGrupoAviso = true; m.grupoTexto = ga.optString("texto", "");
            m.grupoGrave = ga.optBoolean("grave", false);
            m.grupoAvisoChave = ga.optString("chave", "");
            m.grupoAvisoTipo = ga.optString("tipo", "");
            m.grupoAvisoQuem = ga.optString("quem", "");
            m.grupoAvisoId = ga.optString("id", "");
            m.grupoAvisoTemPos = ga.has("lat") && ga.has("lng");
            m.grupoAvisoLat = ga.optDouble("lat", 0);
            m.grupoAvisoLng = ga.optDouble("lng", 0);
        }
        m.excesso = c.optBoolean("excesso", false);
        JSONObject w = c.optJSONObject("clima");
        if (w != null) {
            m.temClima = true;
            m.climaKm = w.optDouble("km", 0);
            // temInmet needs a km key in clima; without it climaKm is 0.
            m.temInmet = w.has("km");
            JSONObject ch = w.optJSONObject("chuva");
            // Rain data counts only when chuva carries km.
            if (ch != null && ch.has("km")) {
                m.temChuva = true;
                m.chuvaKm = ch.optDouble("km", 0);
                m.chuvaNivel = ch.optInt("nivel", 0);
            }
        }
        // Position needs both keys; rumo falls back to 0.
        if (c.has("lat") && c.has("lng")) {
            m.temPos = true;
            m.lat = c.optDouble("lat");
            m.lng = c.optDouble("lng");
            m.rumo = c.optDouble("rumo", 0);
        }
        JSONObject rr = c.optJSONObject("rerota");
        // The reroute object goes to RecalculoNoCarro at once, before this frame is stored.
        if (rr != null) RecalculoNoCarro.doApp(rr);
        // Sem linha no quadro, mantém a linha e o tráfego do quadro anterior.
        JSONArray lin = c.optJSONArray("linha");
        if (lin != null) {
            // When linha is present but trafego is missing or mismatched, trafego stays empty
            // instead of keeping the previous one.
            int ln = lin.length();
            double[] l = new double[ln];
            for (int i = 0; i < ln; i++) l[i] = lin.optDouble(i);
            m.linha = l;
            JSONArray trj = c.optJSONArray("trafego");
            // O tráfego só vale se tiver um valor por ponto da linha.
            if (trj != null && trj.length() * 2 == ln) {
                // Example: a linha of 10 numbers is 5 points and needs 5 traffic values; 4 values
                // leave trafego empty.
                int[] tr = new int[trj.length()];
                for (int i = 0; i < tr.length; i++) tr[i] = trj.optInt(i, 0);
                m.trafego = tr;
            }
        } else { m.linha = ant.linha; m.trafego = ant.trafego; }
        lerAlternativa(c.optJSONObject("alternativa"), m, ant);
        JSONObject dest = c.optJSONObject("destino");
        if (dest != null && dest.has("lat") && dest.has("lng")) {
            m.temDestino = true;
            m.destLat = dest.optDouble("lat");
            m.destLng = dest.optDouble("lng");
        }
        JSONArray rads = c.optJSONArray("radares");
        if (rads != null) {
            ArrayList<Radar> rl = new ArrayList<>();
            // Only the first 16 entries are read; entries without lat and lng are skipped, not
            // replaced, so fewer may remain. No radares key gives an empty array.
            for (int i = 0; i < rads.length() && i < 16; i++) {
                JSONObject ro = rads.optJSONObject(i);
                if (ro == null || !ro.has("lat") || !ro.has("lng")) continue;
                Radar rd = new Radar();
                rd.lat = ro.optDouble("lat");
                rd.lng = ro.optDouble("lng");
                rd.tipo = ro.optString("tipo", "");
                rd.vel = ro.optInt("vel", 0);
                rl.add(rd);
            }
            m.radares = rl.toArray(new Radar[0]);
        }
        // livre can be true only when the frame is not active.
        m.livre = !m.ativo && c.optBoolean("livre", false);
        JSONObject gr = c.optJSONObject("grupo");
        m.grupoAtivo = gr != null;
        if (gr != null) {
            m.grupoNome = gr.optString("nome", "");
            m.grupoMeu = gr.optString("meu", "");
            m.grupoPessoas = gr.optInt("pessoas", 0);
        }
        JSONArray rcL = gr != null ? gr.optJSONArray("rc") : null;
        if (rcL != null) {
            // Capped at 8; a null entry gives an empty id and label, and a missing rotulo falls
            // back to the id.
            int n = Math.min(8, rcL.length());
            m.rcIds = new String[n]; m.rcRotulos = new String[n]; m.rcGraves = new boolean[n];
            for (int i = 0; i < n; i++) {
                JSONObject o = rcL.optJSONObject(i);
                m.rcIds[i] = o != null ? o.optString("id", "") : "";
                m.rcRotulos[i] = o != null ? o.optString("rotulo", m.rcIds[i]) : "";
                m.rcGraves[i] = o != null && o.optBoolean("grave", false);
            }
        }
        JSONObject rcc = c.optJSONObject("rcComando");
        if (rcc != null) {
            m.rcChave = rcc.optString("chave", "");
            m.rcRotulo = rcc.optString("rotulo", "");
            m.rcQuem = rcc.optString("quem", "");
            m.rcGrave = rcc.optBoolean("grave", false);
        }
        // Pilots are rebuilt on every frame, from at most the first 12 entries; no key gives an
        // empty array, and an unparseable cor keeps the default.
        JSONArray pl = c.optJSONArray("grupoPilotos");
        ArrayList<Piloto> gl = new ArrayList<>();
        for (int i = 0; pl != null && i < pl.length() && i < 12; i++) {
            JSONObject po = pl.optJSONObject(i);
            if (po == null || !po.has("lat") || !po.has("lng")) continue;
            Piloto o = new Piloto();
            o.id = po.optString("id", "");
            o.nome = po.optString("nome", "");
            o.lat = po.optDouble("lat");
            o.lng = po.optDouble("lng");
            o.atras = po.optBoolean("atras", false);
            try { o.cor = Color.parseColor(po.optString("cor", "#4AA3FF")); }
            catch (IllegalArgumentException ignorado) {}
            gl.add(o);
        }
        m.pilotos = gl.toArray(new Piloto[0]);
        // Lugares: a letra fica com um caractere e o nome com no máximo 28.
        JSONArray lg = c.optJSONArray("lugares");
        if (lg != null) {
            ArrayList<Lugar> ll = new ArrayList<>();
            // At most the first 12 entries, skipping those without coordinates; an unparseable cor
            // keeps the default colour.
            for (int i = 0; i < lg.length() && i < 12; i++) {
                JSONObject lo = lg.optJSONObject(i);
                if (lo == null || !lo.has("lat") || !lo.has("lng")) continue;
                Lugar o = new Lugar();
                o.lat = lo.optDouble("lat");
                o.lng = lo.optDouble("lng");
                String le = lo.optString("letra", "");
                o.letra = le.length() > 1 ? le.substring(0, 1) : le;
                try { o.cor = Color.parseColor(
                    lo.optString("cor", "#3F55D6")); } catch (IllegalArgumentException ignorado) {}
                String nm = lo.optString("nome", "");
                o.nome = nm.length() > 28 ? nm.substring(0, 28) : nm;
                ll.add(o);
            }
            m.lugares = ll.toArray(new Lugar[0]);
        }
        // Altitude is rounded: 812.6 gives 813.
        if (c.has("alt")) { m.temAlt = true; m.alt = (int) Math.round(c.optDouble("alt", 0)); }
        m.voz = c.optBoolean("voz", true);
        // Changes the theme only when tema is sent; any value but "claro" selects dark, and this
        // takes effect before the frame is stored.
        if (c.has("tema")) temaClaro = "claro".equals(c.optString("tema", ""));
        JSONObject tj = c.optJSONObject("tempo");
        if (tj != null) {
            JSONObject ex = tj.optJSONObject("nowcast");
            if (ex != null) {
                m.nowcastTipo = ex.optString("tipo", "");
                m.nowcastMin = ex.optInt("min", 0);
                m.nowcastKm = ex.optInt("km", 0);
                m.nowcastDir = ex.optString("dir", "");
                m.nowcastTrov = ex.optBoolean("trov", false);
                // temTempo comes from a non-empty nowcast tipo, a non-empty agora icone or at
                // least one kept trecho.
                if (!m.nowcastTipo.isEmpty()) m.temTempo = true;
            }
            // Um objeto {@code agora} de {@code icone} vazio é ignorado.
            JSONObject ag = tj.optJSONObject("agora");
            if (ag != null && !ag.optString("icone", "").isEmpty()) {
                m.agoraIcone = ag.optString("icone", "");
                m.agoraTemp = ag.optInt("temp", 0);
                m.agoraMoto = ag.optString("moto", "");
                m.temTempo = true;
            }
            JSONArray ch = tj.optJSONArray("trechos");
            if (ch != null) {
                ArrayList<Trecho> tL = new ArrayList<>();
                // Reads the first 4 entries and skips any without an icone.
                for (int i = 0; i < ch.length() && i < 4; i++) {
                    JSONObject t = ch.optJSONObject(i);
                    if (t == null || t.optString("icone", "").isEmpty()) continue;
                    Trecho o = new Trecho();
                    o.icone = t.optString("icone", "");
                    o.nivel = t.optInt("nivel", 0);
                    o.pct = t.optInt("pct", -1);
                    o.temp = t.optInt("temp", 0);
                    o.km = t.optDouble("km", 0);
                    o.trov = t.optBoolean("trov", false);
                    o.moto = t.optString("moto", "");
                    tL.add(o);
                }
                m.trechos = tL.toArray(new Trecho[0]);
                if (m.trechos.length > 0) {
                    m.temTempo = true;
                    // Example: trechos ending at km 5, 12 and 30 with no fim give 30; a fim of 0
                    // or below becomes 1. andou is clamped, so 1.4 gives 1 and -0.2 gives 0.
                    m.tempoFim = tj.optDouble("fim", m.trechos[m.trechos.length - 1].km);
                    if (m.tempoFim <= 0) m.tempoFim = 1;
                    m.tempoAndou = Math.max(0, Math.min(1, tj.optDouble("andou", 0)));
                }
            }
        }
        // The swap takes the lock that gpsAndou uses for its conditional replace; the stamp,
        // diagnostics and notification follow.
        synchronized (CarroEstado.class) { atual = m; }
        atualizadoEm = System.currentTimeMillis();
        CarroDiag.estado(m.ativo, m.livre, m.temPos);
        avisar();
    }

    /** O GPS andou: com o estado do app velho, reposiciona pelo último fixo e avisa a quem desenha. */
    public static void gpsAndou() {
        Dados d = atual;
        long agora = System.currentTimeMillis();
        // Acts only on an active frame whose stamp Extrapolador considers stale.
        if (d == null || !d.ativo || !Extrapolador.estadoVelho(atualizadoEm, agora)) return;
        Extrapolador.Fixo fixo = PosicaoNativa.ultimo();
        // A fix under FIXO_VELHO_MS old replaces the position on a copy. This keeps the frame already
        // given to listeners unchanged.
        if (NavegacaoNoCarro.ativa() && fixo != null && agora - fixo.em < Extrapolador.FIXO_VELHO_MS && d.temPos) {
            // lido keeps the reference read, for the identity check below.
            Dados lido = d;
            d = d.copia();
            d.lat = fixo.lat;
            d.lng = fixo.lng;
            // A frame stored meanwhile by the app or encerrar wins over this copy.
            synchronized (CarroEstado.class) { if (atual == lido) atual = d; }
        }
        // RecalculoNoCarro gets the frame, possibly with the new position, and the latest fix.
        RecalculoNoCarro.leitura(d, PosicaoNativa.ultimo(), atualizadoEm, agora);
        Dados m = atual();
        // When atual() hands back d itself, nothing moved and listeners are not called.
        if (m == d) return;
        NavegacaoNoCarro.andou(m);
        // Arrival needs car-side navigation, a recalculation still valid for this stamp and
        // RegrasNoCarro.chegou on the remaining metres; it ends the route and skips notification.
        if (NavegacaoNoCarro.ativa() && RecalculoNoCarro.valida(atualizadoEm) != null
                && RegrasNoCarro.chegou(m.restanteM)) {
            NavegacaoNoCarro.chegou();
            return;
        }
        // Listeners get the adjusted frame here, whereas avisar sends the stored one.
        for (Ouvinte o : ouvintes) o.mudou(m);
    }

    /**
     * Sends the stored frame as is, without the time adjustment, on the caller's thread.
     */
    private static void avisar() {
        Dados d = atual;
        for (Ouvinte o : ouvintes) o.mudou(d);
    }
}
