package br.com.garvavo.beerota.chaveiro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Ligação BLE com o chaveiro.
 *
 * <p>A procura é em duas passadas (serviço, depois só o prefixo do nome); depois que o endereço é
 * guardado o celular se religa direto por ele.
 *
 * <p>Uma escrita por vez, cada uma com sua resposta.
 */
public final class ChaveiroBluetooth {

    private static final String TAG = "Chaveiro";

    // Prefixo do nome anunciado pelo chaveiro ("beeRota-1D95").
    public static final String PREFIXO = "beeRota-";

    /**
     * These are keys in the "beerota_chaveiro" preferences for the saved device address and name.
     * While CHAVE is present, comecar connects directly instead of scanning.
     */
    static final String CHAVE = "beerota_chaveiro_id";
    static final String CHAVE_NOME = "beerota_chaveiro_nome";

    // UUIDs do serviço do chaveiro e das suas características.
    public static final String SERVICO = "be0e0001-b0a7-4c1a-9f00-6265657a6f74";
    public static final String ESTADO = "be0e0002-b0a7-4c1a-9f00-6265657a6f74";
    public static final String RESULTADO = "be0e0003-b0a7-4c1a-9f00-6265657a6f74";
    public static final String INFO = "be0e0004-b0a7-4c1a-9f00-6265657a6f74";
    public static final String NAV = "be0e0005-b0a7-4c1a-9f00-6265657a6f74";
    public static final String PREV = "be0e0006-b0a7-4c1a-9f00-6265657a6f74";

    // MTU pedido ao ligar.
    public static final int MTU = 247;

    // Espera antes de tentar ligar de novo.
    private static final long RELIGAR_MS = 5000;

    // Tempo da primeira passada da procura (filtro de serviço) antes da passada pelo nome.
    private static final long SO_SERVICO_MS = 10_000;
    // Prazo total da procura.
    private static final long PROCURA_MS = 20_000;

    // Prazo de cada pedido.
    private static final long TEMPO_MS = 8_000;
    /**
     * After a write, when the INFO count could not be read, the result is read after this fixed
     * wait.
     */
    private static final long SEM_CONTADOR_MS = 600;
    /**
     * This is the interval between INFO rereads while waiting for the count to change after a
     * write.
     */
    private static final long PERGUNTA_MS = 150;
    /**
     * If no MTU reply arrives within this time, service discovery goes ahead with the default MTU
     * of 23.
     */
    private static final long MTU_MS = 3000;

    public interface Ouvinte {
        /** Chamado na thread da fila, não na da tela. */
        void estado(String fase, String detalhe);
    }

    public interface Fim {
        /** Na thread da fila, não na da tela.
            codigo -1 = sem código de resultado (consulta ao INFO). */
        void ok(int codigo, String detalhe);

        /** "nao_ligado", "sem_nav", "sem_prev", "grande_demais", "tempo", "leitura_falhou"
            ou "escrita_falhou". */
        void falhou(String motivo);
    }

    private static final UUID U_SERVICO = UUID.fromString(SERVICO);
    private static final UUID U_ESTADO = UUID.fromString(ESTADO);
    private static final UUID U_RESULTADO = UUID.fromString(RESULTADO);
    private static final UUID U_INFO = UUID.fromString(INFO);
    private static final UUID U_NAV = UUID.fromString(NAV);
    private static final UUID U_PREV = UUID.fromString(PREV);

    /**
     * This is created lazily under the class lock in de. It keeps the application context so it
     * never holds on to a screen.
     */
    private static ChaveiroBluetooth unico;

    public static synchronized ChaveiroBluetooth de(Context ctx) {
        if (unico == null) unico = new ChaveiroBluetooth(ctx.getApplicationContext());
        return unico;
    }

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Every mutable field below is read and written only on this handler's thread. Public methods
     * and Bluetooth callbacks post to it instead of touching state directly.
     */
    private final Handler fio;

    private ChaveiroBluetooth(Context ctx) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences("beerota_chaveiro", Context.MODE_PRIVATE);
        HandlerThread t = new HandlerThread("Chaveiro");
        t.start();
        fio = new Handler(t.getLooper());
    }

    private volatile Ouvinte ouvinte;

    public void ouvir(Ouvinte alguem) {
        ouvinte = alguem;
    }

    // Fases: "desligado", "procurando", "ligando", "ligado", "caiu" e "erro". O detalhe traz o
    // nome do chaveiro ou o motivo da falha.
    private volatile String fase = "desligado";
    private volatile String detalhe = "";
    private volatile String nome = "";

    public String fase() {
        return fase;
    }

    public String detalhe() {
        return detalhe;
    }

    /** Já teve um chaveiro e a informação ficou guardada. */
    public boolean temGuardado() {
        return prefs.getString(CHAVE, null) != null;
    }

    /** O nome do chaveiro: "beeRota-1D95" por exemplo. */
    public String nome() {
        return nome.isEmpty() ? prefs.getString(CHAVE_NOME, "") : nome;
    }

    /**
     * The listener is called synchronously on the queue thread. The fields are volatile so fase()
     * and detalhe() can be read from any thread.
     */
    private void mudar(String f, String d) {
        fase = f;
        detalhe = d == null ? "" : d;
        Log.i(TAG, f + (detalhe.isEmpty() ? "" : ": " + detalhe));
        Ouvinte o = ouvinte;
        if (o != null) o.estado(f, detalhe);
    }

    // Muda a cada nova etapa da ligação e invalida os atrasos pendentes.
    private long geracao;

    private BluetoothLeScanner procura;
    private boolean porNome;
    private BluetoothDevice ultimo;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic cEstado, cResultado, cInfo, cNav, cPrev;

    // Um pedido por vez.
    private final ArrayDeque<Pedido> pedidos = new ArrayDeque<>();
    /**
     * This is the request in progress, and null means the queue is free. numero rises with each
     * request started, so a timeout from an earlier request cannot end a later one.
     */
    private Pedido atual;
    private long numero;

    // Etapa do pedido atual; contagemAntes é a contagem lida no INFO antes da escrita.
    private String etapa = "";
    /**
     * A value of -1 means the count was not readable, which makes aoEscrever fall back to the
     * fixed wait.
     */
    private int contagemAntes = -1;

    /** Liga ao chaveiro (idNumero, se tiver 4 ou mais letras, filtra a procura) e roda pronto na fila. */
    public void ligar(String idNumero, final Runnable pronto) {
        // idPedido is updated even when a connection is already under way, but only an idle,
        // dropped or failed phase starts a new one. pronto runs right after this check, not when
        // the phase reaches "ligado".
        fio.post(() -> {
            querLigado = true;
            idPedido = idNumero != null
                ? idNumero.replace(":", "").toUpperCase(Locale.ROOT) : "";
            if (!"ligado".equals(fase) && !"ligando".equals(fase) && !"procurando".equals(fase)) {
                comecar();
            }
            if (pronto != null) pronto.run();
        });
    }

    // Número ou endereço do chaveiro pedido, sem os ":".
    private String idPedido = "";

    // Os atrasos pendentes (religar) conferem isto antes de agir.
    private boolean querLigado;

    /** Mostra o erro de falta de permissão. */
    public void semPermissao() {
        fio.post(() -> mudar("erro", "sem_permissao"));
    }

    /** Desliga e para de tentar ligar. */
    public void desligar() {
        fio.post(this::desligarAqui);
    }

    private void desligarAqui() {
        querLigado = false;
        // Bumping geracao makes pending retry and scan timers do nothing.
        geracao += 1;
        fecharLigacao("nao_ligado");
        ultimo = null;
        mudar("desligado", null);
    }

    /** Esquece a informação guardada. Diferente do desligar. */
    public void esquecer() {
        fio.post(() -> {
            desligarAqui();
            prefs.edit().remove(CHAVE).remove(CHAVE_NOME).apply();
            nome = "";
        });
    }

    private void comecar() {
        // Alguém desligou enquanto a ligação ainda era preparada.
        if (!querLigado) return;
        BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        if (a == null || !a.isEnabled()) {
            // The error is announced only once, not again on each 5 s retry while the adapter
            // stays off.
            if (!("erro".equals(fase) && "bluetooth_desligado".equals(detalhe))) {
                mudar("erro", "bluetooth_desligado");
            }
            // Tenta de novo mais tarde.
            final long gen = ++geracao;
            fio.postDelayed(() -> {
                if (querLigado && gen == geracao) comecar();
            }, RELIGAR_MS);
            return;
        }
        // A saved address wins over the device found in this session. With neither, a scan starts.
        String salvo = prefs.getString(CHAVE, null);
        BluetoothDevice d = null;
        try {
            if (salvo != null) d = a.getRemoteDevice(salvo);
            else if (ultimo != null) d = ultimo;
        } catch (IllegalArgumentException lixo) {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException. The bad
            // value is dropped so this and later attempts fall through to scanning.
            prefs.edit().remove(CHAVE).apply();
        }
        if (d != null) {
            if (nome.isEmpty()) nome = prefs.getString(CHAVE_NOME, "");
            conectar(d);
        } else {
            procurar(a);
        }
    }

    private void procurar(BluetoothAdapter a) {
        procura = a.getBluetoothLeScanner();
        if (procura == null) {
            mudar("erro", "bluetooth_desligado");
            return;
        }
        // This generation ties both timers below to this scan. A connection or a disconnect
        // increments geracao and cancels them.
        final long gen = ++geracao;
        porNome = false;
        mudar("procurando", null);
        ScanFilter filtro = new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(U_SERVICO)).build();
        ScanSettings pressa = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        procura.startScan(Collections.singletonList(filtro), pressa, achou);
        // Segunda passada: sem filtro, aceitando também pelo prefixo do nome.
        fio.postDelayed(() -> {
            // This runs 10 s into the scan only if nothing was accepted. The unfiltered scan also
            // catches a keychain whose advertisement lacks the service UUID.
            if (gen != geracao || !"procurando".equals(fase)) return;
            pararProcura();
            porNome = true;
            procura = a.getBluetoothLeScanner();
            if (procura != null) procura.startScan(null, pressa, achou);
        }, SO_SERVICO_MS);
        // At 20 s the scan gives up and querLigado is cleared, so no automatic retry follows.
        fio.postDelayed(() -> {
            if (gen != geracao || !"procurando".equals(fase)) return;
            pararProcura();
            querLigado = false;
            mudar("erro", "chaveiro_nao_achado");
        }, PROCURA_MS);
    }

    private final ScanCallback achou = new ScanCallback() {
        @Override
        public void onScanResult(int ignorado, ScanResult r) {
            // This runs on a Binder thread. Only values are gathered here, and the decision is
            // made on the queue thread.
            ScanRecord rec = r.getScanRecord();
            String n = rec == null ? null : rec.getDeviceName();
            if (n == null) n = r.getDevice().getName();
            boolean temServico = rec != null
                && rec.getServiceUuids() != null
                && rec.getServiceUuids().contains(new ParcelUuid(U_SERVICO));
            final String nome = n == null ? "" : n;
            final BluetoothDevice d = r.getDevice();
            fio.post(() -> aoAchar(d, nome, temServico));
        }

        @Override
        public void onScanFailed(int motivo) {
            fio.post(() -> Log.w(TAG, "procura falhou: " + motivo));
        }
    };

    /** Liga ao aparelho achado se ele serve: na passada pelo nome precisa do serviço ou do prefixo,
        e com um idPedido precisa casar com os 4 últimos do nome ou com o endereço. */
    private void aoAchar(BluetoothDevice d, String nome, boolean temServico) {
        if (!"procurando".equals(fase)) return;
        // In the first pass the filter already requires the service, so only the second pass needs
        // this check.
        if (porNome && !temServico && !nome.startsWith(PREFIXO)) {
            return;
        }
        if (idPedido.length() >= 4) {
            // Os 4 últimos do número de série estão no nome do anúncio.
            String curto = idPedido.substring(idPedido.length() - 4);
            // With idPedido "00A11D95" the name must be "beeRota-1D95", ignoring case. The address
            // match needs the whole id, e.g. "AABBCCDDEEFF" for AA:BB:CC:DD:EE:FF.
            boolean peloNome = nome.equalsIgnoreCase(PREFIXO + curto);
            boolean peloEndereco = d.getAddress().replace(":", "").equalsIgnoreCase(idPedido);
            if (!peloNome && !peloEndereco) return;
        }
        pararProcura();
        this.nome = nome;
        ultimo = d;
        conectar(d);
    }

    private void pararProcura() {
        // Any exception from stopScan is ignored, so procura is always cleared.
        try {
            if (procura != null) procura.stopScan(achou);
        } catch (Exception e) {
        }
        procura = null;
    }

    private void conectar(BluetoothDevice d) {
        // The new generation cancels the scan timers and earlier MTU timers. Closing the old link
        // fails any queued requests with "nao_ligado".
        geracao++;
        pararProcura();
        fecharLigacao("nao_ligado");
        mudar("ligando", nome.isEmpty() ? d.getAddress() : nome);
        esperandoMtu = false;
        // 23 is the default ATT MTU, used until the exchange completes.
        mtu = 23;
        gatt = d.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE);
    }

    /** Desconecta e fecha o GATT antes de soltar a referência e falha os pedidos pendentes. */
    private void fecharLigacao(String motivoFim) {
        pararProcura();
        try {
            if (gatt != null) { gatt.disconnect(); gatt.close(); }
        } catch (Exception ignorado) {}
        // With gatt set to null, late callbacks from the closed object fail the g != gatt check
        // and are dropped.
        gatt = null;
        cEstado = null;
        cResultado = null;
        cInfo = null;
        cNav = null;
        cPrev = null;
        esperandoMtu = false;
        falharTodos(motivoFim);
    }

    /** Texto para o status de uma queda do GATT. */
    static String motivo(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "sem erro";
            case 8: return "o r\u00e1dio perdeu o chaveiro (tempo esgotado)";
            case 19: return "o chaveiro encerrou a liga\u00e7\u00e3o";
            case 22: return "o celular encerrou a liga\u00e7\u00e3o";
            case 133: return "falha geral do Bluetooth (133)";
        }
        return "erro do Bluetooth " + status;
    }

    private void caiu(String motivo) {
        // The link is closed even when no retry follows, so pending requests always fail first.
        fecharLigacao("nao_ligado");
        // Pediram para desligar: não tenta de novo.
        if (!querLigado) return;
        mudar("caiu", motivo);
        final long gen = ++geracao;
        fio.postDelayed(() -> {
            if (querLigado && gen == geracao) comecar();
        }, RELIGAR_MS);
    }

    private void servicoNaoAchado() {
        // O aparelho não tem o serviço do chaveiro: não tenta de novo.
        querLigado = false;
        fecharLigacao("nao_ligado");
        // Clearing ultimo stops a later comecar from reusing this device when no address is saved.
        ultimo = null;
        mudar("erro", "servico_nao_achado");
    }

    private boolean esperandoMtu;
    private int mtu = 23;

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int novoEstado) {
            fio.post(() -> {
                // A callback from an earlier GATT object, replaced since by conectar, is closed
                // here so it does not keep a connection open.
                if (g != gatt) {
                    try { g.close(); } catch (Exception ignorado) {}
                    return;
                }
                // Only a clean connect moves on to the MTU exchange. Other states with status 0
                // are ignored, and anything else, including any nonzero status, is treated as a
                // drop.
                if (novoEstado == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    pedirMtu(g);
                    return;
                }
                if (novoEstado != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) return;
                caiu(motivo(status));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int novo, int status) {
            fio.post(() -> {
                // esperandoMtu stops a reply that arrives after the MTU_MS fallback from starting
                // discovery a second time.
                if (g != gatt || !esperandoMtu) return;
                esperandoMtu = false;
                mtu = status == BluetoothGatt.GATT_SUCCESS ? novo : 23;
                descobrir(g);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            fio.post(() -> {
                if (g != gatt) return;
                // A failed discovery is a drop, retried, not a missing service.
                if (status != BluetoothGatt.GATT_SUCCESS) { caiu(motivo(status)); return; }
                BluetoothGattService s = g.getService(U_SERVICO);
                cEstado = s == null ? null : s.getCharacteristic(U_ESTADO);
                cResultado = s == null ? null : s.getCharacteristic(U_RESULTADO);
                cInfo = s == null ? null : s.getCharacteristic(U_INFO);
                cNav = s == null ? null : s.getCharacteristic(U_NAV);
                cPrev = s == null ? null : s.getCharacteristic(U_PREV);
                // ESTADO, RESULTADO and INFO are required. NAV and PREV may be missing, and enviar
                // then answers "sem_nav" or "sem_prev".
                if (cEstado == null || cResultado == null || cInfo == null) {
                    servicoNaoAchado();
                    return;
                }
                // Guarda o endereço e o nome para religar direto da próxima vez.
                String addr = g.getDevice().getAddress();
                // nome may be empty or may hold the address. In either case the device's own name
                // is used.
                if (nome.isEmpty() || nome.equals(addr)) {
                    String n = g.getDevice().getName();
                    nome = n == null ? "" : n;
                }
                prefs.edit().putString(CHAVE, addr).putString(CHAVE_NOME, nome).apply();
                ultimo = g.getDevice();
                // The ATT header takes 3 bytes, so an MTU of 247 leaves 244 bytes per write.
                Log.i(TAG, "MTU " + mtu + " (cabem " + (mtu - 3) + " bytes por escrita)");
                mudar("ligado", nome);
                proximo();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID u = c.getUuid();
            fio.post(() -> { if (g == gatt) aoEscrever(u, status); });
        }

        // O valor é copiado antes de passar para a fila.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID u = c.getUuid();
            // Both read overloads are handled. Each copies the bytes before posting, so the queue
            // works on its own array.
            final byte[] valor = c.getValue() == null ? null : c.getValue().clone();
            fio.post(() -> { if (g == gatt) aoLer(u, valor, status); });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] valor, int status) {
            final UUID u = c.getUuid();
            final byte[] cp = valor == null ? null : valor.clone();
            fio.post(() -> { if (g == gatt) aoLer(u, cp, status); });
        }
    };

    private void pedirMtu(final BluetoothGatt g) {
        esperandoMtu = true;
        // Se o pedido de MTU não começa ou não tem resposta a tempo, descobre os serviços com o MTU 23.
        if (!g.requestMtu(MTU)) {
            esperandoMtu = false;
            descobrir(g);
            return;
        }
        // This is not incremented, so the timer is cancelled only by a new connection or a
        // disconnect.
        final long gen = geracao;
        fio.postDelayed(() -> {
            if (esperandoMtu && g == gatt && gen == geracao) {
                esperandoMtu = false;
                Log.w(TAG, "MTU sem resposta");
                descobrir(g);
            }
        }, MTU_MS);
    }

    private void descobrir(BluetoothGatt g) {
        // discoverServices pode devolver false sem chegar em onServicesDiscovered; derrubar pela
        // rotina de queda volta a tentar.
        if (!g.discoverServices()) caiu("a descoberta do servi\u00e7o n\u00e3o come\u00e7ou");
    }

    /**
     * Manda uma mensagem pelo canal ("estado", "nav" ou "prev"). Aceita de qualquer thread.
     */
    public void enviar(final byte[] dados, final String canal, final Fim fim) {
        fio.post(() -> {
            if (!"ligado".equals(fase) || gatt == null || cEstado == null) {
                fim.falhou("nao_ligado");
                return;
            }
            if ("nav".equals(canal) && cNav == null) { fim.falhou("sem_nav"); return; }
            if ("prev".equals(canal) && cPrev == null) { fim.falhou("sem_prev"); return; }
            // 512 bytes is the largest value a GATT characteristic can hold. Empty data is refused
            // with the same reason.
            if (dados == null || dados.length == 0 || dados.length > 512) {
                fim.falhou("grande_demais");
                return;
            }
            pedidos.add(new Pedido(false, dados, canal, fim));
            proximo();
        });
    }

    /** Uma consulta ao chaveiro, sem escrever nada: lê o INFO uma vez e devolve o texto. */
    public void info(final Fim fim) {
        fio.post(() -> {
            if (!"ligado".equals(fase) || gatt == null || cInfo == null) {
                fim.falhou("nao_ligado");
                return;
            }
            // The channel is never written for an info request; it only reads INFO.
            pedidos.add(new Pedido(true, null, "estado", fim));
            proximo();
        });
    }

    private void proximo() {
        // Requests wait while one is running or before the characteristics are known.
        // onServicesDiscovered calls this again once linked.
        if (atual != null || pedidos.isEmpty() || gatt == null || cInfo == null) return;
        atual = pedidos.poll();
        final long gen = ++numero;
        // The 8 s limit covers the whole request: the first INFO read, the write, every reread and
        // the RESULTADO read. Only the request whose numero still matches is ended.
        fio.postDelayed(() -> {
            if (atual != null && numero == gen) terminar(-1, null, "tempo");
        }, TEMPO_MS);
        // Every request starts by reading INFO. For a write, this read records the count before
        // writing.
        etapa = atual.info ? "info" : "info_antes";
        if (!gatt.readCharacteristic(cInfo)) terminar(-1, null, "leitura_falhou");
    }

    private void terminar(int codigo, String detalhe, String motivo) {
        Pedido p = atual;
        // atual is cleared before fim runs, and the next request starts afterwards.
        atual = null;
        etapa = "";
        if (p == null) return;
        if (motivo != null) p.fim.falhou(motivo); else p.fim.ok(codigo, detalhe == null ? "" : detalhe);
        proximo();
    }

    /**
     * This fails the running request first, then every queued one in order, all with the same
     * reason.
     */
    private void falharTodos(String motivo) {
        Pedido p = atual;
        atual = null;
        etapa = "";
        if (p != null) p.fim.falhou(motivo);
        Pedido espera;
        while ((espera = pedidos.poll()) != null) espera.fim.falhou(motivo);
    }

    // Soma de aceitos= e recusados= no texto do INFO; -1 se faltar um dos dois.
    static int contagem(String info) {
        if (info == null) return -1;
        int aceitos = -1, recusados = -1;
        for (String item : info.split(" ")) {
            try {
                // For example, "aceitos=3 recusados=1" gives 4. The numbers 8 and 10 are the
                // lengths of the two keys. A malformed number leaves that key at -1.
                if (item.startsWith("aceitos=")) aceitos = Integer.parseInt(item.substring(8).trim());
                if (item.startsWith("recusados=")) recusados = Integer.parseInt(item.substring(10).trim());
            } catch (NumberFormatException ignorado) {}
        }
        return aceitos >= 0 && recusados >= 0 ? aceitos + recusados : -1;
    }

    private void escrever() {
        // Any channel other than "nav" or "prev" writes to ESTADO.
        BluetoothGattCharacteristic alvo = atual == null ? null
            : "nav".equals(atual.canal) ? cNav : "prev".equals(atual.canal) ? cPrev : cEstado;
        if (alvo == null || gatt == null) { terminar(-1, null, "nao_ligado"); return; }
        etapa = "escrita";
        // The default write type asks for a write response, which onCharacteristicWrite waits for.
        alvo.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        alvo.setValue(atual.dados);
        if (!gatt.writeCharacteristic(alvo)) terminar(-1, null, "escrita_falhou");
    }

    // Relê o INFO até a contagem mudar depois da escrita.
    private void perguntarDeNovo() {
        final long gen = numero;
        fio.postDelayed(() -> {
            if (atual == null || numero != gen || !"info_depois".equals(etapa)) return;
            // A read that fails to start is retried after another interval. A read that does start
            // comes back through aoLer, which calls this again while the count is unchanged. The
            // loop ends only when the count changes or the request times out.
            if (gatt != null && cInfo != null && !gatt.readCharacteristic(cInfo)) perguntarDeNovo();
        }, PERGUNTA_MS);
    }

    private void lerResultado() {
        if (gatt == null || cResultado == null) { terminar(-1, null, "nao_ligado"); return; }
        etapa = "resultado";
        if (!gatt.readCharacteristic(cResultado)) terminar(-1, null, "leitura_falhou");
    }

    private void aoLer(UUID u, byte[] valor, int status) {
        if (atual == null) return;
        // Reads of a characteristic other than the one the current step expects are ignored.
        boolean ok = status == BluetoothGatt.GATT_SUCCESS && valor != null;
        String texto = ok ? new String(valor, StandardCharsets.UTF_8) : "";
        switch (etapa) {
            case "info":
                if (!U_INFO.equals(u)) return;
                if (ok) terminar(-1, texto, null); else terminar(-1, null, "leitura_falhou");
                return;
            case "info_antes":
                if (!U_INFO.equals(u)) return;
                // Sem contagem legível, a escrita cai no atraso fixo antes de ler o RESULTADO.
                contagemAntes = ok ? contagem(texto) : -1;
                escrever();
                return;
            case "info_depois":
                if (!U_INFO.equals(u)) return;
                int agora = ok ? contagem(texto) : -1;
                if (agora < 0 || agora == contagemAntes) { perguntarDeNovo(); return; }
                lerResultado();
                return;
            case "resultado":
                if (!U_RESULTADO.equals(u)) return;
                // The result code is the first byte read as unsigned, from 0 to 255.
                if (ok && valor.length > 0) terminar(valor[0] & 0xff, null, null);
                else terminar(-1, null, "leitura_falhou");
        }
    }

    private void aoEscrever(UUID u, int status) {
        if (atual == null || !"escrita".equals(etapa)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) { terminar(-1, null, "escrita_falhou"); return; }
        // Without a count from before the write, there is no way to see the write take effect. The
        // result is then read after SEM_CONTADOR_MS.
        if (contagemAntes < 0) {
            etapa = "esperando";
            final long gen = numero;
            fio.postDelayed(() -> {
                if (atual != null && numero == gen && "esperando".equals(etapa)) lerResultado();
            }, SEM_CONTADOR_MS);
            return;
        }
        etapa = "info_depois";
        perguntarDeNovo();
    }

    /**
     * This is one queued operation. info is true for an INFO-only query; otherwise dados is
     * written to canal.
     */
    private static final class Pedido {
        final boolean info;
        final byte[] dados;
        final String canal;
        final Fim fim;

        Pedido(boolean info, byte[] dados, String canal, Fim fim) {
            this.info = info;
            this.dados = dados;
            this.canal = canal;
            this.fim = fim;
        }
    }
}
