package io.moderne.connector.httptools;

import java.net.URI;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * A configured HTTP tool the connector reaches on the gateway's behalf. Implementations compare by
 * value: the proxy keys its WebClients by tool configuration.
 */
public interface HttpToolConfiguration {
    @Nullable
    URI getUri();

    boolean isSkipSsl();

    @Nullable
    Duration getConnectTimeout();

    @Nullable
    Duration getReadTimeout();

    @Nullable
    ProxyConfig getProxy();

    boolean isSkipValidateConnectivity();
}
