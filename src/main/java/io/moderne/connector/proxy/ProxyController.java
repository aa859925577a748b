/*
 * Forwards a proxied HTTP request through a WebClient built for its tool and returns the upstream
 * status, headers and streamed body as a ProxyResponse. Subclasses first pass the incoming frame
 * stream through parseRequest, which fills an AtomicReference with the request metadata from the
 * first frame and leaves the remaining frames as the body. makeWebClientCall then finds the tool
 * configuration for the URI, builds or reuses that tool's client, and hands off to
 * makeWebClientCallRecursive. That method follows redirects itself, up to a fixed depth: it
 * resolves relative locations, drops credential headers on cross-origin hops and refuses
 * instance-metadata hosts.
 */
package io.moderne.connector.proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.ConnectorController;
import io.moderne.connector.ToolSchemeFilterFunction;
import io.moderne.connector.WebClientExtensions;
import io.moderne.connector.codeartifact.CodeArtifactAuthExchangeFilterFunction;
import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.HttpToolConfiguration;
import io.moderne.connector.httptools.ProxyConfig;
import io.moderne.connector.httptools.ProxyRequestMeta;
import io.moderne.connector.httptools.ProxyResponseMeta;
import io.moderne.connector.scm.azuredevops.oauth.AzureDevOpsOauthExchangeFilterFunction;
import io.moderne.connector.scm.bitbucket.cloud.oauth.BitbucketCloudOauthExchangeFilterFunction;
import io.moderne.connector.scm.bitbucket.oauth.BitbucketOauth2ExchangeFilterFunction;
import io.moderne.connector.scm.bitbucket.oauth.BitbucketOauthExchangeFilterFunction;
import io.moderne.connector.scm.bitbucket.oauth.BitbucketOauthFormHttpMessageWriter;
import io.moderne.connector.scm.bitbucket.oauth.BitbucketOauthRequestSigner;
import io.moderne.connector.scm.github.oauth.GithubOauthExchangeFilterFunction;
import io.moderne.connector.scm.gitlab.oauth.GitLabOauthExchangeFilterFunction;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Abstract base with no message route of its own: it holds the shared configuration, serializer
 * and client cache, and subclasses expose a route and call the protected helpers.
 */
@Slf4j
public abstract class ProxyController implements ConnectorController {
    // Hard cap on chained 3xx hops. Auth headers are preserved only across
    // hops on the same origin; the cap bounds runaway redirect chains.
    private static final int MAX_REDIRECTS = 16;

    /**
     * Used both to find the tool for a URI and to build every credential filter in configure.
     */
    @Getter(AccessLevel.PROTECTED)
    private final ConnectorConfig connectorConfig;
    @Getter(AccessLevel.PROTECTED)
    private final ObjectMapper objectMapper;
    /**
     * One factory per controller instance; in this class only responseMetaToFlux uses it, to wrap
     * serialized metadata.
     */
    @Getter(AccessLevel.PROTECTED)
    private final DataBufferFactory dataBufferFactory = new DefaultDataBufferFactory();
    @Getter(AccessLevel.PROTECTED)
    private final WebClient.Builder webClientBuilder;
    @Getter(AccessLevel.PROTECTED)
    private final CodeArtifactTokenProvider codeArtifactTokenProvider;
    /**
     * Holds one built client per tool configuration; ConcurrentHashMap.computeIfAbsent builds each
     * at most once even when requests for the same tool arrive concurrently.
     */
    @Getter(AccessLevel.PROTECTED)
    private final Map<HttpToolConfiguration, WebClient> webClients = new ConcurrentHashMap<>();

    public ProxyController(ConnectorConfig connectorConfig,
                           WebClient.Builder webClientBuilder,
                           ObjectMapper objectMapper,
                           CodeArtifactTokenProvider codeArtifactTokenProvider) {
        this.connectorConfig = connectorConfig;
        this.webClientBuilder = webClientBuilder;
        this.objectMapper = objectMapper;
        this.codeArtifactTokenProvider = codeArtifactTokenProvider;
    }

    /** Builds a WebClient with the connector's credential filters, codecs and transport settings. */
    protected static WebClient configure(WebClient.Builder webClientBuilder,
                                       ConnectorConfig connectorConfig,
                                       CodeArtifactTokenProvider codeArtifactTokenProvider,
                                       boolean skipSsl,
                                       @Nullable ProxyConfig proxy,
                                       @Nullable String wireTapName,
                                       @Nullable Duration connectTimeout,
                                       @Nullable Duration responseTimeout) {
        // One signer instance is shared by the form writer registered below and by
        // BitbucketOauthExchangeFilterFunction, so both work from the same signer.
        BitbucketOauthRequestSigner bitbucketOauthRequestSigner = new BitbucketOauthRequestSigner(connectorConfig);
        BitbucketOauthFormHttpMessageWriter bitbucketOauthFormHttpMessageWriter = new BitbucketOauthFormHttpMessageWriter(bitbucketOauthRequestSigner);

        // clone() leaves the injected builder untouched, so filters from one tool's client do not
        // pile up on the shared builder across calls; filters are appended in this order, with
        // ToolSchemeFilterFunction at the front of the chain.
        WebClient.Builder partiallyCustomized = webClientBuilder.clone()
                .filter(new ToolSchemeFilterFunction(connectorConfig))
                .filter(new GithubOauthExchangeFilterFunction(connectorConfig))
                .filter(new GitLabOauthExchangeFilterFunction(connectorConfig))
                .filter(new BitbucketCloudOauthExchangeFilterFunction(connectorConfig))
                .filter(new BitbucketOauth2ExchangeFilterFunction(connectorConfig))
                .filter(new AzureDevOpsOauthExchangeFilterFunction(connectorConfig))
                .filter(new BasicAuthExchangeFilterFunction(connectorConfig))
                .filter(new BearerAuthExchangeFilterFunction(connectorConfig))
                .filter(CodeArtifactAuthExchangeFilterFunction.resolving(connectorConfig, codeArtifactTokenProvider))
                .filter(new BitbucketOauthExchangeFilterFunction(bitbucketOauthRequestSigner))
                .filter(new LlmAuthenticationExchangeFilterFunction(connectorConfig))
                .codecs(it -> it.customCodecs().register(bitbucketOauthFormHttpMessageWriter));

        WebClientExtensions.Builder builder = WebClientExtensions.more(partiallyCustomized)
                .addWireTap(wireTapName)
                .skipSsl(skipSsl)
                .connectTimeout(connectTimeout)
                .responseTimeout(responseTimeout);
        // Without a proxy setting the client connects directly; only host and port are taken from
        // ProxyConfig.
        if (proxy != null) {
            builder.proxy(proxy.getHost(), proxy.getPort());
        }
        return builder.build().build();
    }

    /**
     * Sends one request and, if the answer is a redirect it may follow, recurses with the new
     * location and depth + 1, where depth counts hops already followed. A failed rebuild of a
     * relative location or a failed exchange ends as an error signal instead of a ProxyResponse.
     */
    protected Mono<ProxyResponse> makeWebClientCallRecursive(Flux<DataBuffer> body, ProxyRequestMeta request, WebClient wc, int depth) {
        // With MAX_REDIRECTS at 16, calls at depth 0 through 16 go out, so up to 16 redirects are
        // followed; a 17th redirect reaches depth 17 and yields a 500 with an empty body.
        if (depth > MAX_REDIRECTS) {
            // Deliver the failure as response metadata rather than a raw error signal.
            return Mono.just(new ProxyResponse(
                    new ProxyResponseMeta(HttpStatus.INTERNAL_SERVER_ERROR, HttpHeaders.EMPTY),
                    ResponseEntity.internalServerError().build(),
                    Flux.empty()));
        }
        // Set as soon as the body flux emits its first buffer; only while it stays false, as with
        // an empty body, can a redirect be followed.
        AtomicBoolean bodyConsumed = new AtomicBoolean();
        // Returning Mono.empty() from onStatus makes 4xx and 5xx answers flow through as ordinary
        // entities, so the client gets the upstream error status and body instead of an error
        // signal.
        return wc
                .method(request.method())
                .uri(request.uri())
                .headers(headers -> headers.addAll(request.headers()))
                .body(BodyInserters.fromDataBuffers(body.doOnNext(v -> bodyConsumed.set(true))))
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse -> Mono.empty())
                .toEntityFlux(DataBuffer.class)
                .flatMap(resp -> {
                    // Only 3xx answers carrying a Location header are candidates; anything else,
                    // including a 3xx without Location, falls through to the plain response below.
                    if (resp.getStatusCode().is3xxRedirection()) {
                        URI location = resp.getHeaders().getLocation();
                        if (location != null) {
                            // A Location without a scheme or host is a relative
                            // reference; resolve it against the request URI.
                            if (location.getScheme() == null && location.getHost() == null) {
                                URI originalUri = request.uri();
                                try {
                                    location = new URI(
                                            originalUri.getScheme(),
                                            originalUri.getUserInfo(),
                                            originalUri.getHost(),
                                            originalUri.getPort(),
                                            location.getPath(),
                                            location.getQuery(),
                                            location.getFragment());
                                } catch (URISyntaxException e) {
                                    // A Location that cannot be rebuilt ends the chain with this
                                    // error rather than a response.
                                    return Mono.error(e);
                                }
                            }
                            // A redirect back to the same URI is not followed, nor one after any
                            // body bytes were emitted; in both cases the 3xx response itself is
                            // returned.
                            if (!request.uri().equals(location) && !bodyConsumed.get()) {
                                // A refused target is logged, and the 3xx response is returned to
                                // the caller as it came.
                                if (isInstanceMetadataTarget(location)) {
                                    // Never follow a redirect into cloud instance-metadata space.
                                    log.warn("Refusing to follow redirect to cloud instance-metadata endpoint {}://{}:{}",
                                            location.getScheme(), location.getHost(), location.getPort());
                                } else {
                                    // Reuses the same body flux, client and method; headers pass
                                    // on whole only for a same-origin hop and lose their
                                    // credential headers otherwise.
                                    return makeWebClientCallRecursive(body,
                                            new ProxyRequestMeta(request.method(), location,
                                                    sameOrigin(request.uri(), location)
                                                            ? request.headers()
                                                            : withoutCredentialHeaders(request.headers())),
                                            wc, depth + 1);
                                }
                            }
                        }
                    }
                    // A null body is replaced with an empty flux so callers can always concatenate
                    // it after the metadata frame.
                    return Mono.just(new ProxyResponse(
                            ProxyResponseMeta.from(resp),
                            resp,
                            resp.getBody() == null ? Flux.empty() : resp.getBody()));
                });
    }

    /**
     * True when {@code from} and {@code to} share scheme, host, and port. Credential
     * headers are only forwarded along same-origin redirect hops: a 3xx to a different
     * host must not receive the original host's auth headers (Authorization, Cookie,
     * etc.).
     */
    private static boolean sameOrigin(URI from, URI to) {
        String toHost = to.getHost();
        return toHost != null
                && toHost.equalsIgnoreCase(from.getHost())
                && from.getPort() == to.getPort()
                && to.getScheme() != null
                && to.getScheme().equalsIgnoreCase(from.getScheme());
    }

    /**
     * True for redirect targets in cloud instance-metadata space (the link-local
     * block and its IPv6 aliases, plus GCP's metadata hostname).
     */
    private static boolean isInstanceMetadataTarget(URI to) {
        // A URI with no parsed host, such as a relative one, is not treated as a metadata target.
        String host = to.getHost();
        if (host == null) {
            return false;
        }
        // URI keeps the brackets around IPv6 literals; normalize them away so the
        // known metadata address below matches however it was written.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return host.startsWith("169.254.")
                || host.startsWith("::ffff:169.254.")
                || host.equalsIgnoreCase("fd00:ec2::254")
                || host.equalsIgnoreCase("metadata.google.internal");
    }

    /**
     * Copies into a new HttpHeaders so the caller's header object, which the same-origin path
     * forwards as is, stays unchanged; every header other than these three carries over to the new
     * host.
     */
    private static HttpHeaders withoutCredentialHeaders(HttpHeaders headers) {
        HttpHeaders stripped = new HttpHeaders();
        stripped.addAll(headers);
        // Headers that carry credentials or session state unique to the original host.
        stripped.remove(HttpHeaders.AUTHORIZATION);
        stripped.remove(HttpHeaders.COOKIE);
        stripped.remove(HttpHeaders.PROXY_AUTHORIZATION);
        return stripped;
    }

    /**
     * Serializes a {@link ProxyResponseMeta} with the controller's object mapper into a
     * single {@link DataBuffer}.
     */
    protected Flux<DataBuffer> responseMetaToFlux(ProxyResponseMeta proxyResponseMeta) throws JsonProcessingException {
        // Emits exactly one buffer holding the whole serialized metadata; a serialization failure
        // throws before any Flux is built.
        return Flux.just(dataBufferFactory.wrap(objectMapper.writeValueAsBytes(proxyResponseMeta)));
    }

    protected Mono<ProxyResponse> makeWebClientCall(ProxyRequestMeta request,
                                                    AtomicReference<ProxyRequestMeta> requestMeta,
                                                    Flux<DataBuffer> body) {
        // Same as the overload below with no wire tap name.
        return makeWebClientCall(request, requestMeta, body, null);
    }

    protected Mono<ProxyResponse> makeWebClientCall(ProxyRequestMeta request,
                                                    AtomicReference<ProxyRequestMeta> requestMeta,
                                                    Flux<DataBuffer> body,
                                                    @Nullable String wireTapName) {
        // The tool is chosen from the URI in requestMeta, while the call itself uses request;
        // RsocketProxyController passes requestMeta.get() as request, so both agree there.
        HttpToolConfiguration tool = connectorConfig.findTool(requestMeta.get().uri());
        // A URI outside every configured tool throws here synchronously instead of returning an
        // error Mono.
        if (tool == null) {
            throw new IllegalStateException("No tool found on connector %s [%s] for uri %s".formatted(
                    connectorConfig.getConnector().getId(),
                    connectorConfig.getConnector().getNickname(),
                    requestMeta.get().uri()));
        }

        // A tool's client is built on its first use with that call's wireTapName and then reused,
        // so a different wireTapName on a later call for the same tool has no effect; the tool's
        // read timeout becomes the response timeout.
        WebClient wc = getWebClients().computeIfAbsent(tool, t -> configure(
                getWebClientBuilder(),
                getConnectorConfig(),
                getCodeArtifactTokenProvider(),
                Objects.requireNonNull(t).isSkipSsl(),
                t.getProxy(),
                wireTapName,
                t.getConnectTimeout(),
                t.getReadTimeout()));
        // Every redirect chain starts at depth 0.
        return makeWebClientCallRecursive(body, request, wc, 0);
    }

    /**
     * requestMeta is filled only when the returned flux is subscribed and its first buffer
     * arrives, so callers must let it run before reading requestMeta; for an empty stream it stays
     * null.
     */
    protected Flux<DataBuffer> parseRequest(Flux<DataBuffer> requestFlux, AtomicReference<ProxyRequestMeta> requestMeta) {
        return requestFlux.switchOnFirst((signal, data) -> {
            if (signal.hasValue()) {
                DataBuffer requestMetaBuffer = signal.get();
                assert requestMetaBuffer != null;
                // The whole first buffer is read as the serialized ProxyRequestMeta, so the
                // metadata must arrive as one complete frame with nothing else in it.
                byte[] requestMetaBytes = new byte[requestMetaBuffer.readableByteCount()];
                requestMetaBuffer.read(requestMetaBytes);
                try {
                    requestMeta.set(getObjectMapper().readValue(requestMetaBytes, ProxyRequestMeta.class));
                } catch (IOException e) {
                    return Flux.error(e);
                } finally {
                    // Released after both success and failure, since its bytes are already copied
                    // out and the buffer is not passed downstream.
                    DataBufferUtils.release(requestMetaBuffer);
                }
                // Drops the metadata frame so only body frames remain; a stream with no further
                // frames yields an empty body.
                return data.skip(1);
            }
            // An empty stream, or one whose first signal is an error, passes through unchanged.
            return data;
        });
    }
}
