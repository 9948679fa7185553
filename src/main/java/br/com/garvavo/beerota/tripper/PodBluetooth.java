/*
 * Keeps one Bluetooth LE link to the pod and does all GATT work on a single handler thread. ligar
 * posts comecar, which connects straight to a stored MAC or scans by name for up to 20 s. After
 * connectGatt come service discovery and notification setup, then conversar: a new pod gets the
 * start frames and a PIN request, and a known pod gets the resume, clock and firmware handshake.
 * sessaoAberta starts batida, which once a second sends either the manual frame or the arrow frame
 * SetaPod builds from the CarroEstado snapshot. Every write goes through fila with one write in
 * flight, and replies from notifications and from the local GATT server both end in aoReceber. A
 * drop closes everything and retries after 5 s while querLigado holds.
 */
package br.com.garvavo.beerota.tripper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import br.com.garvavo.beerota.carro.CarroEstado;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Ligação Bluetooth LE com o pod: procura, pareamento por PIN, sessão e envio
 * periódico dos quadros da seta.
 */
public final class PodBluetooth {

    private static final String TAG = "TripperPod";

    /** Intervalo entre quadros da batida. */
    private static final long INTERVALO_MS = 1000L;

    /**
     * PROCURA_MS caps one scan before reporting pod_nao_achado; RELIGAR_MS is the wait between a
     * drop and the next comecar.
     */
    private static final long PROCURA_MS = 20_000L;
    private static final long RELIGAR_MS = 5_000L;
    /** Pausa entre escritas consecutivas no pod. */
    private static final long ESCRITA_MS = 80L;

    /**
     * The same UUIDs find the pod's characteristic and build the local server service, so both
     * reply paths share one layout.
     */
    private static final UUID SERVICO = UUID.fromString(PodProtocolo.SERVICO);
    private static final UUID CARAC   = UUID.fromString(PodProtocolo.CARACTERISTICA);
    private static final UUID CCCD    = UUID.fromString(PodProtocolo.CCCD);

    /**
     * Receives every phase change from mudar on the pod thread: desligado, erro, procurando,
     * ligando, caiu, pede_pin, pin_recusado or ligado.
     */
    public interface Ouvinte { void estado(String fase, String detalhe); }

    private final Context ctx;
    private final SharedPreferences prefs;
    /** Único fio do pod: todo o trabalho do GATT roda aqui. */
    private final Handler fio;
    /**
     * Frames waiting to be written; it is touched only from tasks running on fio, so it needs no
     * locking.
     */
    private final ArrayDeque<byte[]> fila = new ArrayDeque<>();
    private final SetaPod seta = new SetaPod();

    /**
     * Volatile because callers on other threads set these while batida reads them on fio.
     */
    private volatile Ouvinte ouvinte;
    private volatile byte[] manual;              // null = automático
    private volatile String brilho = "auto";     // noite | auto; outro valor = dia

    /**
     * Set by ligar and cleared by desligar; caiu and the reconnect timer check it before retrying.
     */
    private boolean querLigado;
    private String fase = "desligado";
    /**
     * versao holds the firmware reply as "major.minor"; ultimoModo is the mode of the last frame
     * batida sent.
     */
    public String versao = "";
    public String ultimoModo = "";

    private BluetoothGatt gatt;
    private BluetoothGattServer servidor;
    private BluetoothGattCharacteristic carac;
    private BluetoothLeScanner procura;
    /**
     * sessao is true from sessaoAberta until the link closes; escrevendo marks a write in flight.
     * escritas counts writes started and liberadas counts writes released, so each write frees the
     * queue only once.
     */
    private boolean sessao, escrevendo;
    private long escritas, liberadas;

    private static PodBluetooth unico;

    /**
     * One instance per process, bound to the application context so it outlives any screen.
     */
    public static synchronized PodBluetooth de(Context c) {
        if (unico == null) unico = new PodBluetooth(c.getApplicationContext());
        return unico;
    }

    /**
     * The HandlerThread created here is the fio every posted task runs on.
     */
    private PodBluetooth(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences("tripper_pod", Context.MODE_PRIVATE);
        HandlerThread t = new HandlerThread("TripperPod");
        t.start();
        fio = new Handler(t.getLooper());
    }

    public void ouvir(Ouvinte o) { ouvinte = o; }

    /** Fixa os LEDs num quadro manual; a batida o repete até automatico(). */
    public void manual(int[] leds) {
        byte[] q = PodProtocolo.quadro(leds);
        manual = q;
        // Sent at once only if a session is open; otherwise the stored frame waits for the first
        // beat after sessaoAberta.
        fio.post(() -> { if (sessao) enviar(q); });
    }

    /** Volta os LEDs para o celular; a próxima batida já leva a seta da rota. */
    public void automatico() { manual = null; }

    /**
     * These setters write SetaPod fields straight from the caller's thread, and the next beat's
     * frame uses them.
     */
    public void esquina(boolean em) { seta.esquina = em; }

    /**
     * A null choice falls back to "distancia", as a null brightness falls back to "auto".
     */
    public void linhaBaixo(String v) { seta.linhaBaixo = v == null ? "distancia" : v; }
    public void brilho(String modo) { brilho = modo == null ? "auto" : modo; }
    /** 12/24 h; com o pod já ligado a hora é reenviada. */
    public void relogio(boolean ampm) {
        // The clock is resent only on a real change while the phase is "ligado"; otherwise the
        // next handshake carries the new format.
        boolean mudou = seta.ampm != ampm;
        seta.ampm = ampm;
        if (mudou && "ligado".equals(fase)) fio.post(this::enviarHora);
    }
    public void bussolaSemRota(boolean v) { seta.bussolaSemRota = v; }
    public void avisos(boolean v) { seta.avisos = v; }
    public void piscar(boolean v) { seta.piscar = v; }
    public void chamadas(boolean v) { seta.chamadas = v; }
    public void alvo(double lat, double lng) { seta.alvo(lat, lng); }
    public void semAlvo() { seta.semAlvo(); }

    /** Celular tocando: AudioManager em MODE_RINGTONE. */
    private boolean tocando() {
        // Any failure reading the audio mode counts as not ringing.
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && am.getMode() == AudioManager.MODE_RINGTONE) return true;
        } catch (Exception ignore) {}
        return false;
    }
    /** Noite = pod escuro. "auto" segue o tema do app, CarroEstado.temaClaro(). */
    boolean noite() {
        // Example: brilho "dia" gives false; "auto" with a dark app theme gives true.
        return "noite".equals(brilho) || ("auto".equals(brilho) && !CarroEstado.temaClaro());
    }

    public String fase() { return fase; }
    public boolean temPodGuardado() { return prefs.getString("mac", null) != null; }

    /**
     * fase is updated before the listener runs, so a listener calling fase() sees the new phase.
     */
    private void mudar(String f, String detalhe) {
        fase = f;
        Log.i(TAG, f + (detalhe == null ? "" : ": " + detalhe));
        Ouvinte o = ouvinte;
        if (o != null) o.estado(f, detalhe);
    }

    /** Liga e continua religando após quedas até desligar(). */
    public void ligar() {
        // Posted so the flag and comecar run on fio, in order with every other GATT task.
        fio.post(() -> {
            querLigado = true;
            comecar();
        });
    }

    public void desligar() {
        fio.post(() -> {
            querLigado = false;
            // Drops every pending task on fio: the beat loop, reconnect and handshake timers, and
            // queued bombear retries. The stop frame then goes out directly, past the queue, only
            // while a session is open.
            fio.removeCallbacksAndMessages(null);
            if (gatt != null && carac != null && sessao) escreverAgora(PodProtocolo.parar());
            fecharTudo();
            mudar("desligado", null);
        });
    }

    /**
     * Only the stored MAC is removed, and the open link stays up; the next comecar scans by name.
     */
    public void esquecer() { prefs.edit().remove("mac").apply(); }

    /** Tenta conectar direto se já guardou o MAC; sem MAC, procura pelo nome. */
    private void comecar() {
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ad = mgr == null ? null : mgr.getAdapter();
        // No retry is scheduled here, so the link stays down until ligar is called again.
        if (ad == null || !ad.isEnabled()) {
            mudar("erro", "bluetooth_desligado");
            return;
        }
        // The server opens before connecting so writes from the pod can reach aoReceber from the
        // start.
        abrirServidor(mgr);
        String mac = prefs.getString("mac", null);
        if (mac != null) {
            // Connecting waits 200 ms, the same pause used after a scan hit.
            fio.postDelayed(() -> conectar(ad.getRemoteDevice(mac)), 200);
            return;
        }
        procura = ad.getBluetoothLeScanner();
        if (procura == null) {
            mudar("erro", "sem_procura");
            return;
        }
        mudar("procurando", null);
        List<ScanFilter> f = Collections.singletonList(
                new ScanFilter.Builder().setDeviceName(PodProtocolo.NOME).build());
        ScanSettings s = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        procura.startScan(f, s, achou);
        // The timeout acts only if no result has moved the phase past "procurando".
        fio.postDelayed(() -> {
            if ("procurando".equals(fase)) {
                pararProcura();
                mudar("erro", "pod_nao_achado");
            }
        }, PROCURA_MS);
    }

    private void pararProcura() {
        // Errors from stopScan are ignored, and clearing procura makes later calls do nothing.
        try { if (procura != null) procura.stopScan(achou); } catch (Exception ignored) {}
        procura = null;
    }

    private final ScanCallback achou = new ScanCallback() {
        // Only the first result seen while "procurando" connects; later ones find the phase
        // changed and return. The MAC is not stored here but after the PIN.
        @Override public void onScanResult(int type, ScanResult r) {
            fio.post(() -> {
                if (!"procurando".equals(fase)) return;
                pararProcura();
                mudar("ligando", null);
                // BluetoothDevice vem daqui, não de getRemoteDevice(mac).
                fio.postDelayed(() -> conectar(r.getDevice()), 200);
            });
        }
        @Override public void onScanFailed(int code) {
            fio.post(() -> mudar("erro", "procura_falhou_" + code));
        }
    };

    private void conectar(BluetoothDevice d) {
        mudar("ligando", d.getAddress());
        sessao = false;
        // A link from an earlier ligar is closed, with its pending writes, before the new one
        // replaces it.
        if (gatt != null) {
            try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {}
            escrevendo = false; fila.clear();
        }
        // autoConnect is false and LE transport is forced; gattCb posts every event back to fio.
        gatt = d.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE);
    }

    private void fecharTudo() {
        pararProcura();
        // Any frames still in fila are dropped, and clearing carac makes bombear stop until a new
        // link finds the characteristic.
        try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception ignored) {}
        try { if (servidor != null) servidor.close(); } catch (Exception ignored) {}
        gatt = null; servidor = null; carac = null;
        sessao = false; escrevendo = false; fila.clear();
    }

    /** Traduz o status do callback para texto legível. */
    static String motivo(int status) {
        // Codes without a case come back as "erro do Bluetooth" followed by the number.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "sem erro";
            case 8: return "o rádio perdeu o pod (tempo esgotado)";
            case 19: return "o pod encerrou a ligação";
            case 22: return "o celular encerrou a ligação";
            case 133: return "falha geral do Bluetooth (133)";
            default: return "erro do Bluetooth " + status;
        }
    }

    /** Queda: fecha tudo e, se ainda deve estar ligado, religa após RELIGAR_MS. */
    private void caiu() { caiu(""); }
    /**
     * Everything is closed even when no reconnect is wanted; "caiu" is reported only when one is
     * pending. The timer checks querLigado again, and with no stored MAC the retry scans again.
     */
    private void caiu(String motivo) {
        fecharTudo();
        if (!querLigado) return;
        mudar("caiu", motivo.isEmpty() ? null : motivo);
        fio.postDelayed(() -> { if (querLigado) comecar(); }, RELIGAR_MS);
    }

    /**
     * Abre um servidor GATT com o mesmo serviço; o que o pod ligado escrever nele é
     * tratado como resposta, igual às notificações.
     */
    private void abrirServidor(BluetoothManager mgr) {
        // fecharTudo closes the server, so each comecar after a drop opens a new one.
        if (servidor != null) return;
        try {
            servidor = mgr.openGattServer(ctx, new BluetoothGattServerCallback() {
                @Override public void onCharacteristicWriteRequest(BluetoothDevice d, int req,
                        BluetoothGattCharacteristic c, boolean prep, boolean resp, int off, byte[] v) {
                    // The write request is answered at once on the callback thread. The value is
                    // used only if it comes from the device of the current link.
                    if (resp && servidor != null)
                        servidor.sendResponse(d, req, BluetoothGatt.GATT_SUCCESS, 0, null);
                    fio.post(() -> {
                        if (gatt == null || d == null
                                || !gatt.getDevice().getAddress().equals(d.getAddress())) return;
                        aoReceber(v);
                    });
                }
            });
            // The service copies the pod's layout: read, write, write without response and notify,
            // plus a CCCD descriptor.
            BluetoothGattService s = new BluetoothGattService(SERVICO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CARAC,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
            servidor.addService(s);
        } catch (Exception e) {
            Log.w(TAG, "servidor GATT não abriu", e);
            // Without a server the link goes on and replies come only through notifications.
            servidor = null;
        }
    }

    private void conversar() {
        // MAC não guardado (pod novo): manda o início e pede o PIN.
        if (gatt == null || !prefs.getString("mac", "").equals(gatt.getDevice().getAddress())) {
            byte[][] q = PodProtocolo.inicioPodNovo();
            for (byte[] b : q) enviar(b);
            // All start frames are queued in order; pede_pin is reported 400 ms later.
            fio.postDelayed(() -> mudar("pede_pin", null), 400);
            return;
        }
        // Pod conhecido: retoma · relógio · firmware · sessão.
        enviar(PodProtocolo.retomar());
        fio.postDelayed(() -> {
            Calendar c = Calendar.getInstance();
            enviar(PodProtocolo.hora(c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), seta.ampm));
        }, 200);
        fio.postDelayed(() -> { enviar(PodProtocolo.pingFirmware()); enviar(PodProtocolo.pingFirmware()); }, 350);
        fio.postDelayed(this::sessaoAberta, 650);
    }

    /**
     * Envia o PIN digitado e em seguida hora, firmware e waypoint. Sem resposta em 5 s,
     * guarda o MAC e abre a sessão mesmo assim.
     */
    public void enviarPin(String pin) {
        fio.post(() -> {
            // A PIN that fails PodProtocolo.pin's format check is reported as pin_recusado
            // "formato", and nothing else is queued.
            try { enviar(PodProtocolo.pin(pin)); }
            catch (IllegalArgumentException e) { mudar("pin_recusado", "formato"); return; }
            // After the PIN, the clock goes at 150 ms, a firmware ping at 300 and two waypoint
            // pings at 500.
            fio.postDelayed(this::enviarHora, 150);
            fio.postDelayed(() -> enviar(PodProtocolo.pingFirmware()), 300);
            fio.postDelayed(() -> { enviar(PodProtocolo.pingWaypoint()); enviar(PodProtocolo.pingWaypoint()); }, 500);
            fio.postDelayed(() -> {
                // The fallback runs only if there is still no session and the phase is still
                // pede_pin, so a pin_recusado reply cancels it. Storing the MAC makes the next
                // connection take the known-pod path in conversar.
                if (!sessao && "pede_pin".equals(fase) && gatt != null) {
                    prefs.edit().putString("mac", gatt.getDevice().getAddress()).apply();
                    Log.i(TAG, "sem resposta do PIN em 5 s; seguindo como o app oficial");
                    sessaoAberta();
                }
            }, 5000);
        });
    }

    private void enviarHora() {
        Calendar c = Calendar.getInstance();
        // Hour (0 to 23) and minute come from the default time zone; seta.ampm picks 12 or 24 h on
        // the pod.
        enviar(PodProtocolo.hora(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), seta.ampm));
    }

    private void aoReceber(byte[] v) {
        // Type 0x20 is the answer that carries pinAceito; type 0x03 with versaoMaior >= 0 fills
        // versao, so 2 and 5 give "2.5". Other types are only logged.
        PodProtocolo.Resposta r = PodProtocolo.ler(v);
        Log.d(TAG, "recebeu " + (v == null ? "-" : PodProtocolo.hex(v)));
        if (r.tipo == 0x20) {
            if (r.pinAceito) {
                // Pin confirmado: só agora o MAC vira "conhecido".
                if (gatt != null) prefs.edit().putString("mac", gatt.getDevice().getAddress()).apply();
                sessaoAberta();
            } else {
                mudar("pin_recusado", null);
            }
        } else if (r.tipo == 0x03 && r.versaoMaior >= 0) {
            versao = r.versaoMaior + "." + r.versaoMenor;
        }
    }

    private void sessaoAberta() {
        // A handshake timer that outlived the link (gatt closed) opens nothing.
        if (sessao || gatt == null) return;
        sessao = true;
        mudar("ligado", versao);
        // Removing the old beat first keeps a single loop running.
        fio.removeCallbacks(batida);
        fio.post(batida);
    }

    private final Runnable batida = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop once the session closes; the next
            // sessaoAberta starts it again.
            if (!sessao || gatt == null) return;
            byte[] m = manual;
            // A beat queues a frame only when the queue is empty and nothing is in flight, so slow
            // writes make it skip a beat instead of piling up frames.
            if (m != null && fila.isEmpty() && !escrevendo) {
                enviar(m);
                ultimoModo = "manual";
            } else if (fila.isEmpty() && !escrevendo) {
                // Ringing and brightness are read fresh each beat, and noite() replaces the
                // theme-only value that entrada sets.
                seta.tocando = tocando();
                SetaPod.Entrada in = entrada(CarroEstado.atual());
                in.noite = noite();
                byte[] q = seta.proximo(in, System.currentTimeMillis(), TimeZone.getDefault());
                ultimoModo = seta.ultimoModo;
                enviar(q);
            }
            // The next beat is scheduled 1000 ms after this one ends, so the period stretches by
            // the run time.
            fio.postDelayed(this, INTERVALO_MS);
        }
    };

    /** Monta a entrada da seta a partir do snapshot do CarroEstado. */
    static SetaPod.Entrada entrada(CarroEstado.Dados d) {
        SetaPod.Entrada in = new SetaPod.Entrada();
        // A null snapshot yields a default Entrada.
        if (d == null) return in;
        in.ativo = d.ativo;
        in.livre = d.livre;
        in.recalculando = d.recalculando;
        in.ateManobra = d.ateManobra;
        in.tipo = d.tipo == null ? "" : d.tipo;
        in.mod = d.mod == null ? "" : d.mod;
        in.temDepois = d.temDepois;
        in.depoisTipo = d.depoisTipo == null ? "" : d.depoisTipo;
        in.depoisMod = d.depoisMod == null ? "" : d.depoisMod;
        in.chegadaMs = d.chegadaMs;
        // Values that only mean something when active or present become -1, 0 or "", as with aviso
        // and chuva below.
        in.restanteM = d.ativo ? d.restanteM : -1;
        in.restanteS = d.ativo ? d.restanteS : -1;
        in.temPos = d.temPos;
        in.lat = d.lat;
        in.lng = d.lng;
        // A null route line becomes an empty array.
        in.linha = d.linha == null ? new double[0] : d.linha;
        in.rumo = d.rumo;
        in.vel = d.vel;
        // batida overwrites this with noite(), which also honours the brilho setting.
        in.noite = !CarroEstado.temaClaro();
        in.avisoTipo = d.temAviso && d.avisoTipo != null ? d.avisoTipo : "";
        in.avisoDist = d.temAviso ? d.avisoDist : -1;
        in.excesso = d.excesso;
        in.temClima = d.temInmet;
        in.chuvaKm = d.temChuva ? d.chuvaKm : -1;
        in.chuvaNivel = d.temChuva ? d.chuvaNivel : 0;
        // motoSelos gets one entry per trecho, with "" for null entries; without trechos it keeps
        // its default.
        if (d.trechos != null) {
            in.motoSelos = new String[d.trechos.length];
            for (int i = 0; i < d.trechos.length; i++)
                in.motoSelos[i] = d.trechos[i] == null || d.trechos[i].moto == null ? "" : d.trechos[i].moto;
        }
        return in;
    }

    /**
     * Fila de escrita: um quadro por vez; o próximo só sai depois do retorno do anterior
     * (onCharacteristicWrite, ou o prazo de escreverAgora em escrita sem resposta).
     */
    private void enviar(byte[] q) {
        // Must run on fio. Frames queued while there is no characteristic wait for a later bombear
        // or are dropped by fecharTudo.
        fila.add(q);
        bombear();
    }

    private void bombear() {
        if (escrevendo || gatt == null || carac == null) return;
        byte[] q = fila.poll();
        if (q == null) return;
        escrevendo = true;
        // A failed write is not requeued: the polled frame is gone, and after 80 ms bombear tries
        // the next one.
        if (!escreverAgora(q)) {
            escrevendo = false;
            fio.postDelayed(this::bombear, ESCRITA_MS);
        }
    }

    private boolean semResposta() {
        // PodProtocolo decides from the characteristic's properties whether writes go without
        // response.
        return carac != null && PodProtocolo.escritaSemResposta(carac.getProperties());
    }

    private boolean escreverAgora(byte[] q) {
        try {
            carac.setWriteType(semResposta()
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            carac.setValue(q);
            boolean ok = gatt.writeCharacteristic(carac);
            // escritas grows even on a failed write. Example: with escritas 5 and liberadas 4, the
            // timer sets liberadas to 5, so a late onCharacteristicWrite finds 5 < 5 false and
            // does nothing.
            long minha = ++escritas;
            if (ok && semResposta()) {
                // Escrita sem resposta: se onCharacteristicWrite não liberar em 100 ms,
                // a fila segue sozinha.
                fio.postDelayed(() -> {
                    if (escrevendo && liberadas < minha) {
                        liberadas = minha;
                        escrevendo = false;
                        bombear();
                    }
                }, ESCRITA_MS + 20);
            }
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "escrita falhou", e);
            return false;
        }
    }

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        // Callbacks arrive on the Bluetooth thread; all state changes are posted to fio.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            fio.post(() -> {
                // States other than connected and disconnected are ignored.
                if (state == BluetoothGatt.STATE_CONNECTED) g.discoverServices();
                else if (state == BluetoothGatt.STATE_DISCONNECTED) caiu(motivo(status));
            });
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            fio.post(() -> {
                BluetoothGattService s = g.getService(SERVICO);
                carac = s == null ? null : s.getCharacteristic(CARAC);
                // A missing service or characteristic is reported as an error, then caiu closes
                // the link and, while still wanted, replaces it with "caiu" and retries in 5 s.
                if (carac == null) {
                    mudar("erro", "nao_e_um_tripper");
                    caiu();
                    return;
                }
                // The CCCD write bypasses fila, and conversar starts 200 ms later without waiting
                // for that write to finish.
                g.setCharacteristicNotification(carac, true);
                BluetoothGattDescriptor d = carac.getDescriptor(CCCD);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(d);
                }
                fio.postDelayed(PodBluetooth.this::conversar, 200);
            });
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The value is read inside the callback and handed to aoReceber on fio.
            byte[] v = c.getValue();
            fio.post(() -> aoReceber(v));
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The release is delayed 80 ms to space writes, ignores the write status, and frees
            // whatever write is current.
            fio.postDelayed(() -> {
                if (liberadas < escritas) {
                    liberadas = escritas;
                    escrevendo = false;
                    bombear();
                }
            }, ESCRITA_MS);
        }
    };
}
