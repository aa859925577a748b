/*
 * Adjusts outgoing WebClient requests for GitLab tool configurations before they are sent. filter
 * passes each request through apply and then on to the next exchange function. For a request whose
 * URL maps to a GitLabConfiguration, a path containing the OAuth token segment gets the configured
 * client ID and secret as a Basic Authorization header. Any other path for that tool has its
 * Accept-Encoding header stripped. Requests for other tools are returned unchanged.
 */
package io.moderne.connector.scm.gitlab.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.GitLabConfiguration;
import io.moderne.connector.config.scm.GitLabOauthConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class GitLabOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final ConnectorConfig connectorConfig;

    @Override
    public @NonNull Mono<ClientResponse> filter(
            @NonNull ClientRequest request,
            @NonNull ExchangeFunction next) {
        request = apply(request);
        return next.exchange(request);
    }

    /**
     * If an access token request is detected then use Basic Authentication.
     * Otherwise, the Accept-Encoding header is removed so that no compression is requested
     * from the GitLab API.
     * @param request The client request
     * @return Either the original or modified request.
     */
    private ClientRequest apply(ClientRequest request) {
        HttpToolConfiguration tool = connectorConfig.findTool(request.url());
        if (tool instanceof GitLabConfiguration) {
            GitLabConfiguration gitlab = (GitLabConfiguration) tool;
            // This is a substring match, so a path such as /prefix/oauth/token also counts as a
            // token request.
            if (!request.url().getPath().contains("/oauth/token")) {
                // The copy keeps the method, URL, body and the other headers; only Accept-Encoding
                // is dropped.
                return ClientRequest.from(request)
                        .headers(headers -> headers.remove(HttpHeaders.ACCEPT_ENCODING))
                        .build();
            }

            // The token branch leaves Accept-Encoding alone, so token requests keep whatever
            // encoding header the client added.
            GitLabOauthConfiguration oauth = gitlab.getOauth();
            return ClientRequest.from(request)
                    .headers(headers -> {
                        headers.setBasicAuth(oauth.getClientId(), oauth.getClientSecret());
                    })
                    .build();
        }
        return request;
    }
}
