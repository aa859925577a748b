/*
 * Runs after all singletons exist and checks the HTTP tools from ConnectorConfig one at a time,
 * blocking on each result. Tools flagged to skip are ignored, and tools without a URI are recorded
 * as failures without any request. The rest go through HttpToolConnectionValidator, and any error
 * it returns is logged and treated as false. Startup continues only if no failure was recorded.
 */
package io.moderne.connector.validators.connectivity;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Walks every {@link HttpToolConfiguration} at startup and verifies it can reach its target URL.
 * Fails fast with a single {@link IllegalStateException} that lists every unreachable URL and
 * every tool configured without a URL.
 * <p>
 * Reuses {@link HttpToolConnectionValidator} for the individual checks.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class HttpToolConnectivityStartupValidator implements SmartInitializingSingleton {

    private final ConnectorConfig connectorConfig;
    private final HttpToolConnectionValidator validator;

    @Override
    public void afterSingletonsInstantiated() {
        List<String> failures = new ArrayList<>();
        for (HttpToolConfiguration tool : connectorConfig.allHttpTools()) {
            // This test runs before the URI test, so a skipped tool without a URL is not reported.
            if (tool.isSkipValidateConnectivity()) {
                continue;
            }
            URI uri = tool.getUri();
            if (uri == null) {
                failures.add(tool.getClass().getSimpleName() + " is configured without a URL");
                continue;
            }
            // block() waits for each check in turn, so total startup delay is the sum of every
            // tool's probe time. An error such as a 401 is logged and counted as unreachable
            // instead of aborting the loop.
            Boolean valid = validator.isCurrentlyValid(tool)
                    .onErrorResume(t -> {
                        log.warn("Connectivity check failed for {}: {}", uri, t.getMessage());
                        return Mono.just(false);
                    })
                    .block();
            // Boolean.TRUE.equals also treats a null result, from a Mono that completes empty, as
            // a failure.
            if (Boolean.TRUE.equals(valid)) {
                log.info("Connectivity verified: {}", uri);
            } else {
                // Only the URI is recorded, so the exception lists URLs; the cause of each failure
                // is in the warning logged above.
                failures.add(uri.toString());
            }
        }

        if (!failures.isEmpty()) {
            throw new IllegalStateException(
                    "Connectivity verification failed for the following tools. Verify your configuration settings:\n"
                            + "  - " + String.join("\n  - ", failures));
        }
    }
}
