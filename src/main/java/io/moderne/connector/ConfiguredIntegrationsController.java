/*
 * Serves the assembled connector configuration as JSON on a GET endpoint. It serializes through
 * the shared mapper from ConfigSecretObjectMapper.forLogging rather than the application's default
 * mapper.
 */
package io.moderne.connector;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.config.ConfigSecretObjectMapper;
import io.moderne.connector.config.ConnectorConfig;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
public class ConfiguredIntegrationsController {

    private static final ObjectMapper REDACTED_MAPPER = ConfigSecretObjectMapper.forLogging();

    private final ConnectorConfig connectorConfig;

    public ConfiguredIntegrationsController(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @GetMapping(value = "/configuration", produces = MediaType.APPLICATION_JSON_VALUE)
    Mono<String> configuration() {
        // fromCallable delays serialization until subscription and turns a serialization exception
        // into an error signal.
        return Mono.fromCallable(() -> REDACTED_MAPPER.writeValueAsString(connectorConfig));
    }
}
