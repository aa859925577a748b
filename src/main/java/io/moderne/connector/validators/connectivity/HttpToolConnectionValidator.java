/*
 * Answers whether a single HTTP tool configuration is currently reachable, leaving the actual
 * probe to ConnectivityChecker. It keeps one WebClient.Builder template per configuration. Each
 * template is built once with that tool's CodeArtifact auth filter and the
 * WebClientExtensions.forTool settings. Every check receives a fresh clone, because the checker
 * sets base URLs on the builder it gets, and that would otherwise change the cached template for
 * later checks.
 */
package io.moderne.connector.validators.connectivity;

import io.moderne.connector.WebClientExtensions;
import io.moderne.connector.codeartifact.CodeArtifactAuthExchangeFilterFunction;
import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Component
@Slf4j
public class HttpToolConnectionValidator {
    // 1 builder template per http tool configuration object
    private final Map<HttpToolConfiguration, WebClient.Builder> builderTemplates = new ConcurrentHashMap<>();
    private final CodeArtifactTokenProvider codeArtifactTokenProvider;

    public HttpToolConnectionValidator(CodeArtifactTokenProvider codeArtifactTokenProvider) {
        this.codeArtifactTokenProvider = codeArtifactTokenProvider;
    }

    /**
     * @param httpToolConfiguration The {@link HttpToolConfiguration} object to check a valid connection for.
     *                              @see {@link ConnectivityChecker for more information}.
     * @return Whether the current configuration for an {@link HttpToolConfiguration} is valid and functioning.
     */
    public Mono<Boolean> isCurrentlyValid(@Nullable HttpToolConfiguration httpToolConfiguration) {
        // A null configuration, or one marked to skip connectivity, counts as valid without any
        // request, so callers need no separate null check.
        if (httpToolConfiguration == null || httpToolConfiguration.isSkipValidateConnectivity()) {
            return Mono.just(true);
        }
        return ConnectivityChecker.check(httpToolConfiguration, builderFor(httpToolConfiguration));
    }

    WebClient.Builder builderFor(HttpToolConfiguration httpToolConfiguration) {
        // Cloning on every call means concurrent checks of the same tool never share one mutable
        // builder.
        return builderTemplate(httpToolConfiguration).clone();
    }

    WebClient.Builder builderTemplate(HttpToolConfiguration httpToolConfiguration) {
        // On a ConcurrentHashMap, computeIfAbsent builds each template at most once per key. The
        // keys are the configuration objects themselves, so cache hits depend on their equals and
        // hashCode.
        return builderTemplates.computeIfAbsent(
                httpToolConfiguration,
                tool -> WebClientExtensions.forTool(
                        WebClient.builder()
                                .filter(CodeArtifactAuthExchangeFilterFunction.forTool(tool, codeArtifactTokenProvider)),
                        tool,
                        true));
    }
}
