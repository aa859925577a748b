package io.moderne.connector.httptools;

import java.net.URI;
import java.time.Duration;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * The settings every configured tool binds: its URL, TLS, timeouts, proxy and whether the start-up
 * connectivity check skips it.
 */
@Data
public abstract class HttpToolSettings implements HttpToolConfiguration {
    private @Nullable URI uri;
    private boolean skipSsl;
    private @Nullable Duration connectTimeout;
    private @Nullable Duration readTimeout;
    private @Nullable ProxyConfig proxy;
    private boolean skipValidateConnectivity;
}
