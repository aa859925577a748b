/*
 * Holds one legacy S3 bucket's settings; S3Clients.build turns these into a client.
 */
package io.moderne.connector.config.artifact;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.ProxyConfig;

import java.net.URI;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An S3 bucket holding LSTs (the legacy {@code moderne.agent.s3[*]} shape).
 */
@Data
public class S3Configuration {
    private URI bucketUri;
    /**
     * A blank or null region falls back to us-east-1.
     */
    private @Nullable String region;
    private @Nullable URI endpointUrl;
    private boolean skipSsl;
    /**
     * Used only when secretKey is also non-blank; otherwise profile, then the SDK default chain.
     */
    private @Nullable String accessKey;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String secretKey;
    private @Nullable String profile;
    private @Nullable ProxyConfig proxy;
}
