package io.moderne.connector.config.scm;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The single {@code moderne.scm.bitbucket-cloud} entry.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BitbucketCloudConfiguration extends HttpToolSettings {
    private @Nullable Oauth oauth;

    /**
     * The key and secret of the Bitbucket Cloud OAuth consumer.
     */
    @Data
    public static class Oauth {
        private @Nullable String key;

        @ConfigSecret
        @ToString.Exclude
        private @Nullable String secret;
    }
}
