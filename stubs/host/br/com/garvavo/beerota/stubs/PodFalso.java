/*
 * Stand-in do pod Tripper (um mostrador Bluetooth LE de guidão): anuncia "RE_DISP", oferece o
 * serviço e a característica do protocolo, responde o quadro de PIN com aceito ou recusado (o PIN
 * é o que ele recebe ao nascer), responde o pedido de versão do firmware e guarda cada quadro que
 * recebe. Feito sobre as sombras de Bluetooth do Robolectric.
 */
package br.com.garvavo.beerota.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.garvavo.beerota.tripper.PodProtocolo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PodFalso extends PerifericoFalso {
    private final String pin;
    private final int versaoMaior, versaoMenor;
    private final BluetoothGattCharacteristic carac;
    private final List<byte[]> quadros = new ArrayList<>();
    /** O relógio do pod é o do aparelho: as respostas chegam quando o tempo dele anda. */
    private final Handler relogio = new Handler(Looper.getMainLooper());

    public PodFalso(Context c, String mac, String pin, int versaoMaior, int versaoMenor) {
        super(c, mac, PodProtocolo.NOME, UUID.fromString(PodProtocolo.SERVICO));
        this.pin = pin;
        this.versaoMaior = versaoMaior;
        this.versaoMenor = versaoMenor;
        carac = caracteristica(UUID.fromString(PodProtocolo.CARACTERISTICA));
    }

    /** Todo quadro que o pod recebeu, em ordem. */
    public synchronized List<byte[]> quadros() { return new ArrayList<>(quadros); }

    @Override
    protected void recebeu(BluetoothGattCharacteristic c, byte[] q) {
        synchronized (this) { quadros.add(q); }
        PodProtocolo.Resposta r = PodProtocolo.ler(q);
        if (!r.crcCerto) return;
        if (r.tipo == 0x20) {
            StringBuilder digitos = new StringBuilder();
            for (int i = 1; i < 18 && q[i] != 0; i++) digitos.append((char) q[i]);
            int aceito = digitos.toString().equals(pin) ? 1 : 0;
            // O pod confere o PIN com calma; a resposta chega depois.
            relogio.postDelayed(() -> notificar(carac, PodProtocolo.quadro(0x20, aceito)), 600);
        } else if (r.tipo == 0x03) {
            int maior = (versaoMaior / 10) << 4 | versaoMaior % 10;
            int menor = (versaoMenor / 10) << 4 | versaoMenor % 10;
            relogio.postDelayed(() -> notificar(carac, PodProtocolo.quadro(0x03, maior, menor)), 20);
        }
    }
}
