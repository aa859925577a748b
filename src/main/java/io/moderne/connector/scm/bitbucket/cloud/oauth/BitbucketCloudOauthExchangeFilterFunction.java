package io.moderne.connector.scm.bitbucket.cloud.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.BitbucketCloudConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Adds the OAuth consumer key and secret as Basic auth to token requests sent to the configured
 * Bitbucket Cloud tool. Every other request, to Bitbucket Cloud or to any other tool, passes
 * through unchanged.
 */
@RequiredArgsConstructor
public class BitbucketCloudOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private static final String TOKEN_PATH = "/site/oauth2/access_token";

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
        if (!(tool instanceof BitbucketCloudConfiguration bitbucketCloud)) {
            return request;
        }
        String path = request.url().getPath();
        BitbucketCloudConfiguration.Oauth oauth = bitbucketCloud.getOauth();
        // Without a consumer there is nothing to add; the request goes out as the caller sent it.
        if (path == null || !path.endsWith(TOKEN_PATH) || oauth == null ||
            oauth.getKey() == null || oauth.getSecret() == null) {
            return request;
        }
        return ClientRequest.from(request)
                // setBasicAuth replaces any Authorization header already on the request.
                .headers(headers -> headers.setBasicAuth(oauth.getKey(), oauth.getSecret()))
                .build();
    }
}
