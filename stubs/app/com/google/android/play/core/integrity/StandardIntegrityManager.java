/*
 * Stand-in do Play Integrity: prepara um provedor por projeto e troca o hash do pedido por um
 * token = base64url(SHA-256(projeto | pacote | hash)).
 */
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class StandardIntegrityManager {
    private final String pacote;

    StandardIntegrityManager(String pacote) { this.pacote = pacote; }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest pedido) {
        if (pedido.projeto <= 0) return Tasks.forException(new IllegalArgumentException("projeto do Cloud inválido"));
        // The provider is built at once, with no Play Store call. Preparation here cannot fail for
        // lack of the Play Store, as the real one can.
        return Tasks.forResult(new StandardIntegrityTokenProvider(pedido.projeto, pacote));
    }

    public static final class PrepareIntegrityTokenRequest {
        final long projeto;

        private PrepareIntegrityTokenRequest(long projeto) { this.projeto = projeto; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private long projeto;

            public Builder setCloudProjectNumber(long projeto) { this.projeto = projeto; return this; }

            public PrepareIntegrityTokenRequest build() { return new PrepareIntegrityTokenRequest(projeto); }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String hash;

        private StandardIntegrityTokenRequest(String hash) { this.hash = hash; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private String hash;

            public Builder setRequestHash(String hash) { this.hash = hash; return this; }

            public StandardIntegrityTokenRequest build() { return new StandardIntegrityTokenRequest(hash); }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final long projeto;
        private final String pacote;

        StandardIntegrityTokenProvider(long projeto, String pacote) {
            this.projeto = projeto;
            this.pacote = pacote;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest pedido) {
            if (pedido.hash == null || pedido.hash.isEmpty())
                return Tasks.forException(new IllegalArgumentException("pedido sem hash"));
            try {
                // The token is a plain digest, so the same project, package and hash always give
                // the same token. Nothing in it is signed or encrypted, unlike the verdict the
                // real service returns.
                byte[] d = MessageDigest.getInstance("SHA-256").digest(
                    (projeto + "|" + pacote + "|" + pedido.hash).getBytes(StandardCharsets.UTF_8));
                return Tasks.forResult(new StandardIntegrityToken(
                    Base64.encodeToString(d, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) { this.token = token; }

        public String token() { return token; }
    }
}
