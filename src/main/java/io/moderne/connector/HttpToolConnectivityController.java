/*
 * Answers RSocket requests on /http-tool/can-connect with whether the configured HTTP tool
 * matching the given URL can currently be reached. connectorConfig.findTool resolves the URL to a
 * tool, and the validator checks it. An error signalled during the check is logged as a warning
 * and reported as false.
 */
package io.moderne.connector;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.validators.connectivity.HttpToolConnectionValidator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

@Slf4j
@Controller
public class HttpToolConnectivityController implements ConnectorController {

    private final ConnectorConfig connectorConfig;
    private final HttpToolConnectionValidator validator;

    public HttpToolConnectivityController(ConnectorConfig connectorConfig, HttpToolConnectionValidator validator) {
        this.connectorConfig = connectorConfig;
        this.validator = validator;
    }

    @MessageMapping("/http-tool/can-connect")
    public Mono<Boolean> canConnect(@Payload String toolUrl) {
        return validator
                .isCurrentlyValid(connectorConfig.findTool(toolUrl))
                .onErrorResume(t -> {
                    log.warn("Connectivity check failed for {}: {}", toolUrl, t.getMessage());
                    return Mono.just(false);
                });
    }
}
