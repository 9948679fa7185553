/*
 * Stand-in do chaveiro do beeRota (um acessório Bluetooth LE): anuncia o serviço e o nome
 * "beeRota-XXXX", oferece ESTADO, RESULTADO, INFO, NAV e PREV, e conta cada escrita como aceita ou
 * recusada por uma regra dele: o pacote é aceito quando o primeiro byte é um comando que ele
 * conhece (0x01 a 0x0F) e o tamanho bate com o segundo byte; RESULTADO fica 1 (aceito) ou 0.
 * INFO diz "chaveiro <versão> aceitos=N recusados=M". Feito sobre as sombras do Robolectric.
 */
package br.com.garvavo.beerota.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import br.com.garvavo.beerota.chaveiro.ChaveiroBluetooth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ChaveiroFalso extends PerifericoFalso {
    private final String versao;
    private final BluetoothGattCharacteristic resultado, info;
    private int aceitos, recusados;
    /** Os pacotes que chegaram, com o canal (estado, nav ou prev). */
    public final List<String> recebidos = new ArrayList<>();

    public ChaveiroFalso(Context c, String mac, String versao) {
        super(c, mac, ChaveiroBluetooth.PREFIXO + mac.replace(":", "").substring(8),
            UUID.fromString(ChaveiroBluetooth.SERVICO));
        this.versao = versao;
        caracteristica(UUID.fromString(ChaveiroBluetooth.ESTADO));
        resultado = caracteristica(UUID.fromString(ChaveiroBluetooth.RESULTADO));
        info = caracteristica(UUID.fromString(ChaveiroBluetooth.INFO));
        caracteristica(UUID.fromString(ChaveiroBluetooth.NAV));
        caracteristica(UUID.fromString(ChaveiroBluetooth.PREV));
        valor(info, texto());
    }

    private byte[] texto() {
        return ("chaveiro " + versao + " aceitos=" + aceitos + " recusados=" + recusados)
            .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected synchronized void recebeu(BluetoothGattCharacteristic c, byte[] p) {
        String u = c.getUuid().toString();
        String canal = u.equals(ChaveiroBluetooth.NAV) ? "nav" : u.equals(ChaveiroBluetooth.PREV) ? "prev" : "estado";
        recebidos.add(canal + ":" + p.length);
        boolean aceito = p.length >= 2 && p[0] >= 0x01 && p[0] <= 0x0F && (p[1] & 0xff) == p.length - 2;
        if (aceito) aceitos++; else recusados++;
        valor(resultado, new byte[] {(byte) (aceito ? 1 : 0)});
        valor(info, texto());
    }
}
