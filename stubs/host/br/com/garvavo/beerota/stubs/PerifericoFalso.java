/*
 * Base dos stand-ins dos acessórios Bluetooth LE (o pod Tripper e o chaveiro), feitos sobre as
 * sombras de Bluetooth do Robolectric: o aparelho se anuncia na procura, aceita a ligação, oferece
 * o serviço dele e recebe cada escrita do celular; as respostas voltam como notificações ou como
 * valores lidos. Só para os testes e o início; não é o firmware de nenhum dos dois.
 */
package br.com.garvavo.beerota.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class PerifericoFalso {
    protected final BluetoothDevice aparelho;
    protected final BluetoothGattService servico;
    protected volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback doApp;

    protected PerifericoFalso(Context c, String mac, String nome, UUID uuidServico) {
        BluetoothAdapter ad = c.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        aparelho = ad.getRemoteDevice(mac);
        shadowOf(aparelho).setName(nome);
        servico = new BluetoothGattService(uuidServico, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(aparelho).setGattConnectionInterceptor(this::ligou);
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(aparelho,
            ScanRecord.parseFromBytes(anuncio(nome, uuidServico)), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** Uma característica do serviço, que lê, escreve e notifica. */
    protected BluetoothGattCharacteristic caracteristica(UUID u) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        servico.addCharacteristic(c);
        return c;
    }

    /** O que o aparelho faz com uma escrita do celular. */
    protected abstract void recebeu(BluetoothGattCharacteristic c, byte[] valor);

    /** Manda um valor ao celular por notificação. */
    protected void notificar(BluetoothGattCharacteristic c, byte[] valor) {
        BluetoothGattCallback cb = doApp;
        BluetoothGatt g = gatt;
        if (cb == null || g == null) return;
        BluetoothGattCharacteristic doLado = g.getService(servico.getUuid()).getCharacteristic(c.getUuid());
        doLado.setValue(valor);
        cb.onCharacteristicChanged(g, doLado);
    }

    private void ligou(BluetoothGatt g) {
        gatt = g;
        shadowOf(g).addDiscoverableService(servico);
        doApp = shadowOf(g).getGattCallback();
        BluetoothGattCallback app = doApp;
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt x, int s, int e) { app.onConnectionStateChange(x, s, e); }
            @Override public void onServicesDiscovered(BluetoothGatt x, int s) { app.onServicesDiscovered(x, s); }
            @Override public void onMtuChanged(BluetoothGatt x, int mtu, int s) { app.onMtuChanged(x, mtu, s); }
            @Override public void onDescriptorWrite(BluetoothGatt x, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(x, d, s); }
            @Override public void onCharacteristicRead(BluetoothGatt x, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(x, c, v, s); }
            @Override public void onCharacteristicRead(BluetoothGatt x, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(x, c, s); }
            @Override public void onCharacteristicChanged(BluetoothGatt x, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(x, c); }
            @Override public void onCharacteristicWrite(BluetoothGatt x, BluetoothGattCharacteristic c, int s) {
                byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
                recebeu(servico.getCharacteristic(c.getUuid()), v);
                app.onCharacteristicWrite(x, c, s);
            }
        });
        shadowOf(g).notifyConnection(aparelho.getAddress());
    }

    /** O valor de leitura de uma característica, na cópia que o celular descobriu. */
    protected void valor(BluetoothGattCharacteristic c, byte[] v) {
        c.setValue(v);
        BluetoothGatt g = gatt;
        if (g != null && g.getService(servico.getUuid()) != null)
            g.getService(servico.getUuid()).getCharacteristic(c.getUuid()).setValue(v);
    }

    /** O anúncio: nome completo e o UUID de 128 bits do serviço. */
    private static byte[] anuncio(String nome, UUID u) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = nome.getBytes(StandardCharsets.UTF_8);
        b.write(n.length + 1);
        b.write(0x09);
        b.write(n, 0, n.length);
        b.write(17);
        b.write(0x07);
        ByteBuffer x = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        x.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        b.write(x.array(), 0, 16);
        return b.toByteArray();
    }
}
