package br.com.garvavo.beerota.carro;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

// A chave EC que assina este carro, guardada no AndroidKeyStore: a metade
// privada nunca sai do cofre.
public final class ChaveDoCarro {

    private static final String COFRE = "AndroidKeyStore";
    private static final String NOME = "beerota-byd-carro";

    private ChaveDoCarro() {}

    private static KeyStore cofre() throws Exception {
        KeyStore ks = KeyStore.getInstance(COFRE);
        // The AndroidKeyStore must be loaded, with a null parameter, before its aliases can be
        // read.
        ks.load(null);
        return ks;
    }

    // A metade pública, em base64 sem quebras. Gera a chave na primeira chamada.
    public static synchronized String publica() throws Exception {
        KeyStore ks = cofre();
        // The key is created only once. Because the method is synchronized, two first calls cannot
        // both generate it.
        if (!ks.containsAlias(NOME)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, COFRE);
            // The key may only sign, and only with SHA-256, so assinar has to use SHA256withECDSA.
            g.initialize(new KeyGenParameterSpec.Builder(NOME, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
            g.generateKeyPair();
        }
        Certificate cert = ks.getCertificate(NOME);
        // This is the standard X.509 encoding of the public key, with no line breaks.
        return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    // Monta o texto a assinar: marca, placa, instante e o hash SHA-256 do corpo, em hexadecimal.
    public static String texto(String marca, String placa, long ts, String corpoLivreto) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256")
            .digest(corpoLivreto.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte hash gives 64 characters.
        for (byte b : h) hex.append(String.format("%02x", b));
        // Fields are joined by newlines and only the brand is upper-cased. The verifying side must
        // rebuild exactly this string.
        return "beerota-byd\n" + marca.toUpperCase() + "\n" + placa + "\n" + ts + "\n" + hex;
    }

    // Assina um texto já montado (o mesmo de texto()) com a chave do cofre:
    // SHA256withECDSA, em base64 sem quebras.
    public static String assinar(String texto) throws Exception {
        // This creates the key if it does not exist yet.
        publica(); // garante que a chave existe
        // Keys in AndroidKeyStore have no password, hence null.
        PrivateKey priv = (PrivateKey) cofre().getKey(NOME, null);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(priv);
        s.update(texto.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    // Se a classe do serviço privado da BYD existe neste aparelho.
    public static boolean temServicoDaByd() {
        try {
            Class.forName("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String fabricante() {
        // This never returns null, so callers can concatenate the result directly.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String modelo() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
