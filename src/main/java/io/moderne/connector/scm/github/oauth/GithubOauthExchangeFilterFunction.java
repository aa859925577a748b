/*
 * Adds HTTP Basic credentials to outgoing WebClient requests that go to a GitHub OAuth
 * access-token endpoint. filter rewrites each request through apply before handing it to the next
 * exchange function, so the rewrite happens before anything is sent. apply looks up the tool
 * configuration that matches the request URL. Only when that tool is a GithubConfiguration and the
 * path contains the access-token segment does it set the OAuth client ID and secret as the Basic
 * Authorization header; every other request passes through unchanged.
 */
package io.moderne.connector.scm.github.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.GithubConfiguration;
import io.moderne.connector.config.scm.GithubOauthConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class GithubOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final ConnectorConfig connectorConfig;

    @Override
    public Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        request = apply(request);
        return next.exchange(request);
    }

    /**
     * If an access token request is detected then use Basic Authentication
     * @param request The client request
     * @return Either the original or modified request.
     */
    private ClientRequest apply(ClientRequest request) {
        // The lookup uses the full request URL, so a request to a host with no GitHub
        // configuration falls through to the final return untouched.
        HttpToolConfiguration tool = connectorConfig.findTool(request.url());
        if (tool instanceof GithubConfiguration) {
            GithubConfiguration github = (GithubConfiguration) tool;
            // This is a substring match, so a path such as /api/v3/login/oauth/access_token also
            // counts as a token request.
            if (!request.url().getPath().contains("/login/oauth/access_token")) {
                return request;
            }

            GithubOauthConfiguration oauth = github.getOauth();
            // The request is copied with ClientRequest.from and rebuilt. setBasicAuth sets the
            // Authorization header, so any value already there is replaced.
            return ClientRequest.from(request)
                    .headers(headers -> {
                        headers.setBasicAuth(oauth.getClientId(), oauth.getClientSecret());
                    })
                    .build();
        }

        return request;
    }
}
