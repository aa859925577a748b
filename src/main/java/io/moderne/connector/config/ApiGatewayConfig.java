/*
 * Lombok data holder with one nullable ProxyConfig field, empty unless configured.
 */
package io.moderne.connector.config;

import io.moderne.connector.httptools.ProxyConfig;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class ApiGatewayConfig {

    private @Nullable ProxyConfig proxy;

}
