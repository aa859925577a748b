/*
 * Injects an API key into outgoing WebClient requests, choosing how by which ConnectorModdyConfig
 * subtype ConnectorConfig.findTool matches for the request URL. Two subtypes get an Authorization
 * Bearer header, one gets an x-api-key header, and one gets a key query parameter appended to the
 * URL. At most one branch applies. When none matches, including when the lookup returns null, the
 * original request is forwarded unchanged.
 */
package io.moderne.connector.proxy;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.ConnectorModdyConfig;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.net.URI;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class LlmAuthenticationExchangeFilterFunction implements ExchangeFilterFunction {
    private final ConnectorConfig connectorConfig;

    public LlmAuthenticationExchangeFilterFunction(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration httpTool = connectorConfig.findTool(request.url().toString());
        ClientRequest updatedRequest = null;

        if (httpTool instanceof ConnectorModdyConfig.ConnectorModdyOpenAiConfig openai) {
            updatedRequest = ClientRequest.from(request)
                    .headers(headers -> {
                        // Any caller-supplied Authorization value is dropped, so the configured
                        // key is the only credential sent.
                        headers.remove(HttpHeaders.AUTHORIZATION);
                        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + openai.getApiKey());
                    })
                    .build();

        } else if (httpTool instanceof ConnectorModdyConfig.ConnectorModdyAnthropicConfig anthropic) {
            updatedRequest = ClientRequest.from(request)
                    .headers(headers -> {
                        // This subtype carries its key in x-api-key instead of Authorization, and
                        // any existing value is cleared first.
                        headers.remove("x-api-key");
                        headers.set("x-api-key", anthropic.getApiKey());
                    })
                    .build();

        } else if (httpTool instanceof ConnectorModdyConfig.ConnectorModdyGeminiConfig gemini) {
            URI original = request.url();
            String separator = (original.getQuery() == null) ? "?" : "&";
            updatedRequest = ClientRequest.from(request)
                    .url(URI.create(original + separator + "key=" + gemini.getApiKey()))
                    .build();

        } else if (httpTool instanceof ConnectorModdyConfig.ConnectorModdyMistralConfig mistral) {
            updatedRequest = ClientRequest.from(request)
                    .headers(headers -> {
                        headers.remove(HttpHeaders.AUTHORIZATION);
                        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + mistral.getApiKey());
                    })
                    .build();

        }
        // updatedRequest stays null when no branch matched, so the unmodified request is passed
        // on.
        return next.exchange(updatedRequest != null ? updatedRequest : request);
    }
}
