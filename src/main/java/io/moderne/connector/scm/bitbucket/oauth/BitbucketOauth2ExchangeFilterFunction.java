package io.moderne.connector.scm.bitbucket.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.BitbucketConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Adds the OAuth 2 client id and secret as Basic auth to token requests sent to a configured
 * Bitbucket Data Center tool. Every other request passes through unchanged, and so do token
 * requests to a tool without OAuth 2 client credentials.
 */
@RequiredArgsConstructor
public class BitbucketOauth2ExchangeFilterFunction implements ExchangeFilterFunction {
    private static final String TOKEN_PATH = "/rest/oauth2/latest/token";

    private final ConnectorConfig connectorConfig;

    @Override
    public @NonNull Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        return next.exchange(apply(request));
    }

    /**
     * If an access token request is detected then use Basic Authentication.
     * @param request The client request
     * @return Either the original or modified request.
     */
    private ClientRequest apply(ClientRequest request) {
        HttpToolConfiguration tool = connectorConfig.findTool(request.url());
        if (!(tool instanceof BitbucketConfiguration bitbucket)) {
            return request;
        }
        String path = request.url().getPath();
        BitbucketConfiguration.Oauth oauth = bitbucket.getOauth();
        if (path == null || !path.endsWith(TOKEN_PATH) || oauth == null || !oauth.hasOauth2Credentials()) {
            return request;
        }
        return ClientRequest.from(request)
                // setBasicAuth replaces any Authorization header already on the request.
                .headers(headers -> headers.setBasicAuth(oauth.getClientId(), oauth.getClientSecret()))
                .build();
    }
}
