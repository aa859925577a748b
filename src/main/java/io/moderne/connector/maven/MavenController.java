/*
 * Proxies Maven file requests that arrive over a message mapping. Request frames are parsed into
 * request metadata and a body, and the reply is a serialized status/headers frame followed by any
 * body bytes. POM and maven-metadata.xml URIs go through a MavenCache keyed by URI, and every
 * other URI is forwarded upstream as is. For cached lookups, replies carry empty headers, a 404 or
 * an error becomes a status-only frame, and a timer records each lookup tagged with its outcome.
 */
package io.moderne.connector.maven;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.ProxyRequestMeta;
import io.moderne.connector.httptools.ProxyResponseMeta;
import io.moderne.connector.proxy.ProxyController;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Accepts maven file requests from the worker and forwards them to a maven server.
 */
@Controller
@Slf4j
public class MavenController extends ProxyController {

    private final MavenCache mavenCache;

    public MavenController(ConnectorConfig connectorConfig, WebClient.Builder webClientBuilder,
                           @Qualifier("connectorCborMapper") ObjectMapper objectMapper,
                           CodeArtifactTokenProvider codeArtifactTokenProvider,
                           MavenCache mavenCache) {
        super(connectorConfig, webClientBuilder, objectMapper, codeArtifactTokenProvider);
        this.mavenCache = mavenCache;
    }

    @MessageMapping("/maven")
    public Flux<DataBuffer> proxy(Flux<DataBuffer> requestFlux) {
        AtomicReference<ProxyRequestMeta> requestMeta = new AtomicReference<>();

        // The body is subscribed once by thenMany and again when it is forwarded upstream, so
        // cache() replays the same parsed buffers to the second subscriber instead of re-reading
        // the request stream.
        Flux<DataBuffer> body = parseRequest(requestFlux, requestMeta).cache();

        // Flux.defer reads the request metadata reference only after the body Flux has completed.
        return body.thenMany(Flux.defer(() -> {
            String uri = requestMeta.get().uri().toString();
            if (!isCacheable(uri)) {
                return Mono.just(requestMeta.get())
                        .flatMap(request -> makeWebClientCall(request, requestMeta, body))
                        .flatMapMany(proxyResponse -> {
                            try {
                                return Flux.concat(responseMetaToFlux(proxyResponse.proxyResponseMeta()),
                                        proxyResponse.responseBody());
                            } catch (JsonProcessingException e) {
                                return Flux.error(e);
                            }
                        });
            }

            Timer.Sample sample = Timer.start();
            // The cache decides whether the loader runs. On a hit or a coalesced lookup, the
            // upstream call is never made and the parsed body is not forwarded.
            return mavenCache.get(uri, key -> fetchAndCollect(requestMeta, body))
                    .flatMapMany(cacheResult -> {
                        // The timer is stopped once per successful lookup, tagged with the outcome
                        // the cache reported ("hit", "miss" or "coalesced").
                        sample.stop(Timer.builder("moderne.connector.maven.pom.cache.get")
                                .tag("outcome", cacheResult.outcome())
                                .register(Metrics.globalRegistry));
                        try {
                            // An empty Optional means the upstream answered 404, either just now
                            // or as a cached negative entry, so only a NOT_FOUND status frame is
                            // sent with no body.
                            if (cacheResult.value().isEmpty()) {
                                return responseMetaToFlux(new ProxyResponseMeta(HttpStatus.NOT_FOUND,
                                        HttpHeaders.EMPTY));
                            }
                            // Cached bytes carry no upstream headers, so a hit and a fresh fetch
                            // both answer 200 with empty headers followed by the whole body in one
                            // buffer.
                            return Flux.concat(
                                    responseMetaToFlux(new ProxyResponseMeta(HttpStatus.OK, HttpHeaders.EMPTY)),
                                    Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(cacheResult.value().get())));
                        } catch (JsonProcessingException e) {
                            return Flux.error(e);
                        }
                    })
                    .onErrorResume(ex -> {
                        sample.stop(Timer.builder("moderne.connector.maven.pom.cache.get")
                                .tag("outcome", "error")
                                .register(Metrics.globalRegistry));
                        log.debug("Cache loader failed for {}", uri, ex);
                        try {
                            HttpStatus status;
                            // The upstream status carried by HttpStatusException is passed
                            // through; for example, an upstream 403 yields a 403 status frame. Any
                            // other failure becomes 500.
                            if (ex instanceof HttpStatusException hse) {
                                status = HttpStatus.valueOf(hse.getStatusCode());
                            } else {
                                status = HttpStatus.INTERNAL_SERVER_ERROR;
                            }
                            return responseMetaToFlux(new ProxyResponseMeta(status, HttpHeaders.EMPTY));
                        } catch (JsonProcessingException e) {
                            return Flux.error(e);
                        }
                    });
        }));
    }

    @MessageMapping("/maven/pom/cache/flush")
    public boolean flushPomCache() {
        mavenCache.flush();
        return true;
    }

    private Mono<Optional<byte[]>> fetchAndCollect(AtomicReference<ProxyRequestMeta> requestMeta,
                                                   Flux<DataBuffer> body) {
        // Drop incoming headers (notably Authorization): the fetched bytes are
        // cached by URI alone, so the fetch must not depend on the caller's headers.
        ProxyRequestMeta canonical = new ProxyRequestMeta(
                requestMeta.get().method(),
                requestMeta.get().uri(),
                new HttpHeaders());
        return makeWebClientCall(canonical, requestMeta, body)
                .flatMap(proxyResponse -> {
                    HttpStatus status = proxyResponse.proxyResponseMeta().status();
                    // The 404 body is drained and each buffer released before yielding
                    // Optional.empty(), which the cache stores as a short-lived negative entry.
                    if (status == HttpStatus.NOT_FOUND) {
                        return proxyResponse.responseBody()
                                .doOnNext(DataBufferUtils::release)
                                .then(Mono.just(Optional.empty()));
                    }
                    // Other error statuses fail the load. The cache then drops the key and, for
                    // cacheable client errors, remembers the exception by URI.
                    if (status.isError()) {
                        return proxyResponse.responseBody()
                                .doOnNext(DataBufferUtils::release)
                                .then(Mono.error(new HttpStatusException(status.value())));
                    }
                    // Collect the streamed body into a byte[] for caching.
                    return DataBufferUtils.join(proxyResponse.responseBody())
                            .map(dataBuffer -> {
                                // join merges the streamed buffers into one, which is copied into
                                // a fresh array and then released. defaultIfEmpty maps a
                                // zero-length 200 to an empty array, not Optional.empty(), so it
                                // is not mistaken for a 404.
                                byte[] bytes = new byte[dataBuffer.readableByteCount()];
                                dataBuffer.read(bytes);
                                DataBufferUtils.release(dataBuffer);
                                return Optional.of(bytes);
                            })
                            .defaultIfEmpty(Optional.of(new byte[0]));
                });
    }

    /**
     * Only POMs and {@code maven-metadata.xml} files go through the cache;
     * everything else is proxied directly.
     */
    static boolean isCacheable(String uri) {
        // For example, ".../foo-1.0.pom" is cached, while ".../foo-1.0.jar" is proxied directly on
        // every request.
        return uri.endsWith(".pom") ||
               uri.endsWith("/maven-metadata.xml");
    }
}
