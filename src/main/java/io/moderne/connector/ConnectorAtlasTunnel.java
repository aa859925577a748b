/*
 * Forwards tunneled HTTP requests to the gateway's /metrics/atlas route as fire-and-forget RSocket
 * messages, but only while a gateway connection exists.
 */
package io.moderne.connector;

import io.moderne.connector.tunnel.TunneledHttpRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

@Slf4j
@Controller
@AllArgsConstructor
public class ConnectorAtlasTunnel {

    private final GatewayRequesterHolder gatewayRequester;

    public Mono<Void> tunnel(TunneledHttpRequest request) {
        // With no connection the payload is dropped. Send failures are logged at debug level and
        // swallowed, so callers always get a Mono that completes.
        RSocketRequester r = gatewayRequester.get();
        if (r == null) {
            log.debug("Atlas metrics tunnel not connected, dropping payload");
            return Mono.empty();
        }
        return r.route("/metrics/atlas")
                .data(request)
                .send()
                .onErrorResume(e -> {
                    log.debug("Atlas metrics tunnel send failed", e);
                    return Mono.empty();
                });
    }
}
