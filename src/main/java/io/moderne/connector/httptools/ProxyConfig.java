package io.moderne.connector.httptools;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class ProxyConfig {
    private @Nullable String host;
    private @Nullable Integer port;
}
