package io.moderne.connector;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.GitLabConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;
import io.moderne.connector.packagemanagement.npm.NpmConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * A filter function that modifies the scheme of a tool's URL based on the
 * scheme defined in the tool configuration. This allows to configure the
 * scheme per tool that is being called (http or https).
 */
public class ToolSchemeFilterFunction implements ExchangeFilterFunction {

    private final ConnectorConfig connectorConfig;

    public ToolSchemeFilterFunction(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        URI requestUrl = request.url();
        HttpToolConfiguration tool = connectorConfig.findTool(requestUrl);
        // URLs matching no configured tool pass through unchanged.
        if (tool == null) {
            return next.exchange(request);
        }

        String scheme = tool.getUri().getScheme();
        // GitLab and npm requests keep the raw path and query. The legacy constructor decodes
        // first, so "/projects/group%2Frepo" would become "/projects/group/repo".
        URI rewritten = (tool instanceof GitLabConfiguration || tool instanceof NpmConfiguration)
                ? rewritePreservingEncoding(requestUrl, scheme)
                : rewriteLegacy(requestUrl, scheme);
        return next.exchange(ClientRequest.from(request).url(rewritten).build());
    }

    /**
     * Build a new URI from raw components so percent-encoded characters in
     * the path and query are passed through verbatim.
     */
    private static URI rewritePreservingEncoding(URI requestUrl, String scheme) {
        // User info and fragment are dropped, as in the legacy rewrite.
        StringBuilder sb = new StringBuilder()
                .append(scheme)
                .append("://")
                .append(requestUrl.getHost());
        // -1 means no explicit port, so the new scheme's default port applies.
        if (requestUrl.getPort() != -1) {
            sb.append(':').append(requestUrl.getPort());
        }
        if (requestUrl.getRawPath() != null) {
            sb.append(requestUrl.getRawPath());
        }
        if (requestUrl.getRawQuery() != null) {
            sb.append('?').append(requestUrl.getRawQuery());
        }
        return URI.create(sb.toString());
    }

    private static URI rewriteLegacy(URI requestUrl, String scheme) {
        try {
            return new URI(
                    scheme,
                    null, // user info
                    requestUrl.getHost(),
                    requestUrl.getPort(),
                    requestUrl.getPath(),
                    requestUrl.getQuery(),
                    null // fragment
            );
        } catch (URISyntaxException e) {
            // Turns the checked syntax error into an unchecked one inside the reactive chain.
            throw new IllegalArgumentException(e);
        }
    }
}
