/*
 * Stand-in do cofre de chaves do aparelho (o provedor "AndroidKeyStore", que no telefone é do
 * sistema e do hardware e não existe no Robolectric): gera pares EC no alias pedido pelo
 * KeyGenParameterSpec e os guarda em memória enquanto o processo vive. A chave privada aqui é
 * uma chave comum da JVM; no aparelho ela nunca sai do cofre.
 */
package br.com.garvavo.beerota.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CofreDoAparelho extends Provider {
    static final Map<String, KeyPair> CHAVES = new ConcurrentHashMap<>();

    private CofreDoAparelho() {
        super("AndroidKeyStore", "1.0", "cofre de chaves do aparelho (stand-in)");
        put("KeyStore.AndroidKeyStore", Cofre.class.getName());
        put("KeyPairGenerator.EC", Gerador.class.getName());
    }

    /** Põe o cofre no aparelho, uma vez. */
    public static synchronized void instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new CofreDoAparelho());
    }

    /** O certificado do alias: aqui só carrega a chave pública. */
    static final class Certificado extends Certificate {
        private final PublicKey chave;

        Certificado(PublicKey chave) { super("X.509"); this.chave = chave; }

        /**
         * These bytes are the encoded public key, not a DER X.509 certificate as the real keystore
         * returns.
         */
        @Override public byte[] getEncoded() { return chave.getEncoded(); }
        /**
         * Both verify methods accept any key without checking anything. A real certificate's
         * verify throws when the signature does not match.
         */
        @Override public void verify(PublicKey k) {}
        @Override public void verify(PublicKey k, String p) {}
        @Override public String toString() { return "certificado do cofre (" + chave.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return chave; }
    }

    public static final class Gerador extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curva = new ECGenParameterSpec("secp256r1");

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom aleatorio)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("o cofre pede um KeyGenParameterSpec");
            KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
            // Only the alias and curve are taken from the spec. Purposes, digests and
            // user-authentication rules are ignored, so the key works for any operation, while the
            // real keystore enforces them.
            alias = k.getKeystoreAlias();
            if (k.getAlgorithmParameterSpec() != null) curva = k.getAlgorithmParameterSpec();
        }

        @Override
        public void initialize(int bits, SecureRandom aleatorio) {
            throw new UnsupportedOperationException("o cofre pede um KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(curva);
                KeyPair par = g.generateKeyPair();
                CHAVES.put(alias, par);
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Cofre extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] senha) {
            KeyPair p = CHAVES.get(alias);
            return p == null ? null : p.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = CHAVES.get(alias);
            return p == null ? null : new Certificado(p.getPublic());
        }
        /**
         * The real keystore gives the entry's creation date; this one always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] s, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { CHAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CHAVES.containsKey(alias); }
        @Override public int engineSize() { return CHAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CHAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] s) {}
        @Override public void engineLoad(InputStream i, char[] s) {}
    }
}
