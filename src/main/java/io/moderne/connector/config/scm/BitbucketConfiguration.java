package io.moderne.connector.config.scm;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An entry of {@code moderne.scm.bitbucket-datacenter}: a Bitbucket Data Center server.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BitbucketConfiguration extends HttpToolSettings {
    private @Nullable Oauth oauth;

    /**
     * The OAuth credentials of the Bitbucket application link. Either pair may be set on its own:
     * {@code client-id}/{@code client-secret} for OAuth 2, {@code consumer-key}/{@code private-key}
     * for OAuth 1.0a request signing.
     */
    @Data
    public static class Oauth {
        private @Nullable String clientId;

        @ConfigSecret
        @ToString.Exclude
        private @Nullable String clientSecret;

        private @Nullable String consumerKey;

        /**
         * The consumer's RSA private key as PKCS#8 PEM ({@code -----BEGIN PRIVATE KEY-----}), or just
         * its base64 body.
         */
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String privateKey;

        public boolean hasOauth2Credentials() {
            return clientId != null && !clientId.isBlank() && clientSecret != null && !clientSecret.isBlank();
        }

        public boolean hasOauth1Consumer() {
            return consumerKey != null && !consumerKey.isBlank() && privateKey != null && !privateKey.isBlank();
        }
    }
}
