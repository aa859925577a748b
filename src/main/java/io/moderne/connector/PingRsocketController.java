/*
 * Answers RSocket messages routed to /ping with a constant true, whatever the request holds.
 */
package io.moderne.connector;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class PingRsocketController implements ConnectorController {

    @MessageMapping("/ping")
    boolean ping() {
        return true;
    }
}
