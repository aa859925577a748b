/*
 * Adds an HTTP Basic Authorization header to outgoing WebClient requests whose URL maps, through
 * ConnectorConfig.findTool, to a basic-auth tool that holds credentials. Every other request
 * passes through unchanged. The tool is looked up on each call, so each URL gets the credentials
 * of its own matching tool.
 */
package io.moderne.connector.proxy;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class BasicAuthExchangeFilterFunction implements ExchangeFilterFunction {
    private final ConnectorConfig connectorConfig;

    public BasicAuthExchangeFilterFunction(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration httpTool = connectorConfig.findTool(request.url().toString());
        // A null lookup fails the instanceof test, so URLs with no matching tool take this
        // pass-through path, as do basic-auth tools without credentials.
        if (!(httpTool instanceof BasicAuthHttpToolConfiguration basicAuthTool) || !basicAuthTool.hasBasicAuthCredentials()) {
            return next.exchange(request);
        }
        // ClientRequest is immutable, so a copy is built, and set replaces any Authorization value
        // the caller already put on the request.
        ClientRequest updatedRequest = ClientRequest.from(request)
                .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, basicAuthTool.createEncodedBasicAuthHeader()))
                .build();
        return next.exchange(updatedRequest);
    }
}
