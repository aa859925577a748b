package io.moderne.connector.proxy;

import io.moderne.connector.httptools.ProxyResponseMeta;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;

/**
 * The combined outcome of a proxied request — the upstream response to relay back to
 * the client, with its body flux.
 *
 * @param proxyResponseMeta the status and headers relayed back to the client
 * @param response          the upstream response as a Spring {@link ResponseEntity}
 * @param responseBody      the upstream response body, streamed
 */
public record ProxyResponse(ProxyResponseMeta proxyResponseMeta, ResponseEntity<Flux<DataBuffer>> response, Flux<DataBuffer> responseBody) {
}
