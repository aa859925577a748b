package io.moderne.connector.tunnel;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An HTTP request carried to the gateway over RSocket, which sends it on (for example metrics
 * published through {@code /metrics/atlas}).
 */
public record TunneledHttpRequest(String method, URI uri, Map<String, List<String>> headers, byte[] body) {

    @Override
    public boolean equals(Object o) {
        return o instanceof TunneledHttpRequest r
                && method.equals(r.method)
                && uri.equals(r.uri)
                && headers.equals(r.headers)
                && Arrays.equals(body, r.body);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, uri, headers, Arrays.hashCode(body));
    }

    @Override
    public String toString() {
        return "TunneledHttpRequest[method=" + method + ", uri=" + uri + ", headers=" + headers.keySet()
                + ", body=" + body.length + " bytes]";
    }
}
