package io.moderne.connector.maven;

import lombok.Getter;

/**
 * An upstream Maven repository answered with an error status other than 404. It is never cached
 * as a value; a client error (4xx) may be remembered for
 * {@link MavenCache#CLIENT_ERROR_CACHE_DURATION}.
 */
@Getter
public class HttpStatusException extends RuntimeException {
    private final int statusCode;

    public HttpStatusException(int statusCode) {
        super("Upstream responded with HTTP status " + statusCode);
        this.statusCode = statusCode;
    }

    public boolean isCacheableClientError() {
        return statusCode >= 400 && statusCode < 500;
    }
}
