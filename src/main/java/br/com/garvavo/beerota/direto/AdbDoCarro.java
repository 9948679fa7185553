/*
 * Installs an APK on the device it runs on through an ADB daemon on loopback port 5555, using the
 * dadb library. Each public method first checks the port with a short socket connect and returns
 * "desligado" if it is closed. It then opens an authenticated connection whose key pair lives
 * under files/adb. preparar checks the link with an echo, and instalar pushes the APK to
 * /data/local/tmp and starts a detached shell that installs it, deletes the file and reopens
 * MainActivity. Results come back as status strings: "pronto" or "ok", "desligado",
 * "sem_permissao" for AdbException, or "erro: " followed by a message.
 */
package br.com.garvavo.beerota.direto;

import android.content.Context;

import dadb.AdbException;
import dadb.AdbKeyPair;
import dadb.Dadb;
import dadb.SyncResult;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Instala o app no sistema do carro pelo ADB local (127.0.0.1:5555).
 */
public final class AdbDoCarro {

    private static final String ENDERECO = "127.0.0.1";
    private static final int PORTA = 5555;
    private static final String REMOTO = "/data/local/tmp/beerota-car.apk";
    private static final String REGISTRO = "/data/local/tmp/beerota-car.log";

    private AdbDoCarro() {}

    public static String preparar(Context c) {
        if (!portaAberta()) return "desligado";
        try (Dadb dadb = conectar(c)) {
            String resposta = dadb.shell("echo beerota").getOutput();
            // Any output that does not contain the echoed word counts as an error.
            return resposta.contains("beerota") ? "pronto" : "erro: o carro respondeu outra coisa";
        } catch (AdbException e) {
            return "sem_permissao";
        } catch (Throwable falha) {
            return "erro: " + texto(falha);
        }
    }

    public static String instalar(Context c, File apk) {
        if (!portaAberta()) return "desligado";
        try (Dadb dadb = conectar(c)) {
            // Mode 0644 is octal rw-r--r--, so the package manager can read the file, and its
            // timestamp is the current time.
            SyncResult enviado = dadb.push(apk, REMOTO, 0644, System.currentTimeMillis());
            if (enviado instanceof SyncResult.Failure) {
                return "erro: o carro não aceitou o arquivo ("
                        + ((SyncResult.Failure) enviado).getReason() + ")";
            }
            // Roda em segundo plano e ignora HUP, para sobreviver ao fim da sessão ADB e à
            // reinstalação do próprio app; depois abre o app de novo.
            StringBuilder comando = new StringBuilder()
                    .append("sh -c \"")
                    .append("trap '' HUP; ")
                    .append("sleep 1; ")
                    .append("pm install -r ").append(REMOTO).append(" > ").append(REGISTRO).append(" 2>&1; ")
                    .append("rm -f ").append(REMOTO).append("; ")
                    .append("am start -n ").append(c.getPackageName()).append("/.MainActivity")
                    .append("\" > /dev/null 2>&1 < /dev/null &");
            // The output is not checked, so "ok" only means the detached command was started. The
            // install result goes to the REGISTRO file.
            dadb.shell(comando.toString());
            return "ok";
        } catch (AdbException e) {
            return "sem_permissao";
        } catch (Throwable falha) {
            return "erro: " + texto(falha);
        }
    }

    private static boolean portaAberta() {
        try (Socket socket = new Socket()) {
            // A 1500 ms timeout, and any failure at all counts as a closed port.
            socket.connect(new InetSocketAddress(ENDERECO, PORTA), 1500);
            return true;
        } catch (Throwable falha) {
            return false;
        }
    }

    private static Dadb conectar(Context c) throws Exception {
        File pasta = new File(c.getFilesDir(), "adb");
        File privada = new File(pasta, "adbkey");
        File publica = new File(pasta, "adbkey.pub");
        // A new pair is generated only if either file is missing, so later connections keep
        // presenting the same key.
        if (!privada.isFile() || !publica.isFile()) AdbKeyPair.Companion.generate(privada, publica);
        AdbKeyPair chave = AdbKeyPair.Companion.read(privada, publica);
        return Dadb.Companion.create(ENDERECO, PORTA, chave, 3000, 45000, false);
    }

    private static String texto(Throwable falha) {
        // Falls back to the class simple name when there is no message, for example
        // "NullPointerException".
        return falha.getMessage() == null ? falha.getClass().getSimpleName() : falha.getMessage();
    }
}
