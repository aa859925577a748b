/*
 * Tracks the current gateway RSocket connection. The connect handler stores the requester,
 * announces it with a GatewayConnectedEvent, and clears it when the socket closes. Other beans
 * read it through get, which returns null while disconnected.
 */
package io.moderne.connector;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.annotation.ConnectMapping;
import org.springframework.stereotype.Controller;

@Slf4j
@Controller
public class GatewayRequesterHolder implements ConnectorController {

    private final ApplicationEventPublisher events;
    /**
     * Volatile so that a requester set or cleared on a connection thread is visible to callers of
     * get on other threads.
     */
    private volatile @Nullable RSocketRequester requester;

    public GatewayRequesterHolder(ApplicationEventPublisher events) {
        this.events = events;
    }

    @ConnectMapping
    void onConnect(RSocketRequester requester) {
        // Stored before the event is published, so listeners that call get see the new requester.
        this.requester = requester;
        log.info("Gateway RSocket channel connected");
        events.publishEvent(new GatewayConnectedEvent(this));
        requester.rsocket().onClose()
                .doFinally(sig -> {
                    this.requester = null;
                    log.info("Gateway RSocket channel disconnected");
                })
                .subscribe();
    }

    /**
     * Listeners reach the holder that published the event through source.
     */
    public static final class GatewayConnectedEvent {
        private final GatewayRequesterHolder source;

        public GatewayConnectedEvent(GatewayRequesterHolder source) {
            this.source = source;
        }

        public GatewayRequesterHolder source() {
            return source;
        }
    }

    public @Nullable RSocketRequester get() {
        return requester;
    }
}
