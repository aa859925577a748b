package io.moderne.connector.httptools;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

/**
 * The first frame of a proxied response: status and headers. The body follows in the later
 * frames. On the wire (CBOR, {@code connectorCborMapper}) it is a map with {@code status} (the
 * numeric code) and {@code headers} (name to list of values).
 *
 * @param headers never null; a missing or null value reads as empty headers
 */
public record ProxyResponseMeta(HttpStatus status, HttpHeaders headers) {

    public ProxyResponseMeta(HttpStatus status, @Nullable HttpHeaders headers) {
        this.status = status;
        this.headers = headers == null ? new HttpHeaders() : headers;
    }

    /**
     * Status and a copy of the headers of an upstream response. A code that {@link HttpStatus}
     * does not know becomes the generic status of its series, for example 299 becomes 200 and
     * 499 becomes 400; a code outside 100-599 becomes 502.
     */
    public static ProxyResponseMeta from(ResponseEntity<?> response) {
        return new ProxyResponseMeta(toHttpStatus(response.getStatusCode()),
                HttpHeaders.copyOf(response.getHeaders()));
    }

    private static HttpStatus toHttpStatus(HttpStatusCode code) {
        if (code instanceof HttpStatus status) {
            return status;
        }
        HttpStatus status = HttpStatus.resolve(code.value());
        if (status != null) {
            return status;
        }
        HttpStatus.Series series = HttpStatus.Series.resolve(code.value());
        if (series == null) {
            return HttpStatus.BAD_GATEWAY;
        }
        return switch (series) {
            case INFORMATIONAL -> HttpStatus.CONTINUE;
            case SUCCESSFUL -> HttpStatus.OK;
            case REDIRECTION -> HttpStatus.MULTIPLE_CHOICES;
            case CLIENT_ERROR -> HttpStatus.BAD_REQUEST;
            case SERVER_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
    }
}
