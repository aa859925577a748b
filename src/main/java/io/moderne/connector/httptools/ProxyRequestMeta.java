package io.moderne.connector.httptools;

import java.net.URI;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The first frame of a proxied request: what to call and with which headers. The body follows in
 * the later frames. On the wire (CBOR, {@code connectorCborMapper}) it is a map with
 * {@code method} (name), {@code uri} (string) and {@code headers} (name to list of values).
 *
 * @param headers never null; a missing or null value reads as empty headers
 */
public record ProxyRequestMeta(HttpMethod method, URI uri, HttpHeaders headers) {

    public ProxyRequestMeta(HttpMethod method, URI uri, @Nullable HttpHeaders headers) {
        this.method = method;
        this.uri = uri;
        this.headers = headers == null ? new HttpHeaders() : headers;
    }
}
