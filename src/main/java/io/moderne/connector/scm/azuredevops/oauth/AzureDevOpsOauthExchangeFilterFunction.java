package io.moderne.connector.scm.azuredevops.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.AzureDevOpsConfiguration;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Adds the client id and secret of an Azure DevOps OAuth application as Basic auth to token
 * requests sent to the Microsoft identity platform, {@code https://login.microsoftonline.com/<tenant>/oauth2/v2.0/token}.
 * The credentials are those of the first Azure DevOps entry whose tenant id is the tenant in the
 * path. Every other request, including a token request for an unknown tenant, passes through
 * unchanged.
 */
@RequiredArgsConstructor
public class AzureDevOpsOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private static final String LOGIN_HOST = "login.microsoftonline.com";
    private static final String TOKEN_PATH_SUFFIX = "/oauth2/v2.0/token";

    private final ConnectorConfig connectorConfig;

    @Override
    public @NonNull Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        return next.exchange(apply(request));
    }

    private ClientRequest apply(ClientRequest request) {
        String tenantId = tokenRequestTenant(request.url());
        if (tenantId == null) {
            return request;
        }
        for (AzureDevOpsConfiguration azureDevOps : connectorConfig.getScm().getAzureDevops()) {
            var oauth = azureDevOps.getOauth();
            if (oauth != null && tenantId.equalsIgnoreCase(oauth.getTenantId()) &&
                oauth.getClientId() != null && oauth.getClientSecret() != null) {
                return ClientRequest.from(request)
                        // setBasicAuth replaces any Authorization header already on the request.
                        .headers(headers -> headers.setBasicAuth(oauth.getClientId(), oauth.getClientSecret()))
                        .build();
            }
        }
        return request;
    }

    /**
     * @return The tenant of a token request, the single path segment before
     * {@code /oauth2/v2.0/token}, or null when the URL is not a token request.
     */
    private static @Nullable String tokenRequestTenant(URI url) {
        String path = url.getPath();
        if (!LOGIN_HOST.equalsIgnoreCase(url.getHost()) || path == null ||
            !path.startsWith("/") || !path.endsWith(TOKEN_PATH_SUFFIX)) {
            return null;
        }
        String tenantId = path.substring(1, path.length() - TOKEN_PATH_SUFFIX.length());
        return tenantId.isEmpty() || tenantId.contains("/") ? null : tenantId;
    }
}
