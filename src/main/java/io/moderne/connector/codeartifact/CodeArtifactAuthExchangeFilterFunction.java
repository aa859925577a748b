/*
 * Decides per request whether to attach a minted CodeArtifact token. A resolver function maps the
 * request to a tool configuration. The tool's URI is parsed into domain, owner and region. The
 * token provider's Mono then supplies the header value, and the request is rebuilt with it and
 * sent on. One factory looks up the tool by request URL on every call, and the other fixes a
 * single tool.
 */
package io.moderne.connector.codeartifact;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * A filter function that intercepts any request to an AWS CodeArtifact repository for which no
 * explicit credential is configured and puts a short-lived authorization token, obtained from
 * {@link CodeArtifactTokenProvider}, in the {@code Authorization} header. Requests to all other
 * repository types, and requests for which credentials were explicitly configured, are passed
 * through unchanged.
 */
public class  CodeArtifactAuthExchangeFilterFunction implements ExchangeFilterFunction {

    /**
     * May return null when no tool applies to the request, in which case filter forwards the
     * request untouched.
     */
    private final Function<ClientRequest, @Nullable HttpToolConfiguration> toolResolver;
    private final CodeArtifactTokenProvider tokenProvider;

    CodeArtifactAuthExchangeFilterFunction(Function<ClientRequest, @Nullable HttpToolConfiguration> toolResolver,
                                           CodeArtifactTokenProvider tokenProvider) {
        this.toolResolver = toolResolver;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Resolves the HTTP tool configuration for each request against the current connector configuration.
     */
    public static CodeArtifactAuthExchangeFilterFunction resolving(ConnectorConfig connectorConfig,
                                                                   CodeArtifactTokenProvider tokenProvider) {
        // The lookup runs on each request and is keyed by the full request URL string.
        return new CodeArtifactAuthExchangeFilterFunction(
                request -> connectorConfig.findTool(request.url().toString()), tokenProvider);
    }

    public static CodeArtifactAuthExchangeFilterFunction forTool(HttpToolConfiguration tool,
                                                                 CodeArtifactTokenProvider tokenProvider) {
        return new CodeArtifactAuthExchangeFilterFunction(request -> tool, tokenProvider);
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration tool = toolResolver.apply(request);
        // Configured credentials take precedence: a Basic or Bearer tool with non-blank values
        // keeps its own header, and no token is minted.
        if (tool == null || hasStaticCredentials(tool)) {
            return next.exchange(request);
        }
        // The tool's URI is parsed, not the request URL. A host that does not match the
        // CodeArtifact pattern yields null, and the request passes through.
        CodeArtifactRepositoryUrl repository = CodeArtifactRepositoryUrl.parse(tool.getUri());
        if (repository == null) {
            return next.exchange(request);
        }
        // ClientRequest is immutable, so a copy is built with Authorization set, replacing any
        // existing value. A mint failure errors the Mono, and next is never called.
        return tokenProvider.authorizationHeader(repository, tool.getProxy(), tool.isSkipSsl())
                .flatMap(authorization -> next.exchange(ClientRequest.from(request)
                        .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, authorization))
                        .build()));
    }

    /**
     * Basic counts only when both username and password are non-blank. For example, a username
     * with a blank password counts as no credentials, so a token is minted instead.
     */
    static boolean hasStaticCredentials(HttpToolConfiguration tool) {
        if (tool instanceof BasicAuthHttpToolConfiguration basic &&
            !StringUtils.isBlank(basic.getUsername()) && !StringUtils.isBlank(basic.getPassword())) {
            return true;
        }
        return tool instanceof BearerAuthHttpToolConfiguration bearer && !StringUtils.isBlank(bearer.getBearerToken());
    }
}
