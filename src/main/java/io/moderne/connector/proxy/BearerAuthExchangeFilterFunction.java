/*
 * Adds a Bearer Authorization header to outgoing WebClient requests whose URL maps, through
 * ConnectorConfig.findTool, to a bearer-auth tool holding a token. Other requests go on untouched.
 * The lookup runs on every request, so the header always comes from the tool that matches that
 * request's URL.
 */
package io.moderne.connector.proxy;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class BearerAuthExchangeFilterFunction implements ExchangeFilterFunction {
    private final ConnectorConfig connectorConfig;

    public BearerAuthExchangeFilterFunction(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration httpTool = connectorConfig.findTool(request.url().toString());
        // A null lookup and a bearer tool without a token both land here, and the request is sent
        // exactly as it came in.
        if (!(httpTool instanceof BearerAuthHttpToolConfiguration bearerAuth) || !bearerAuth.hasBearerAuthToken()) {
            return next.exchange(request);
        }
        // A copy is built because ClientRequest is immutable, and set overwrites any Authorization
        // header already present.
        ClientRequest updatedRequest = ClientRequest.from(request)
                .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, bearerAuth.createBearerAuthHeader()))
                .build();
        return next.exchange(updatedRequest);
    }
}
