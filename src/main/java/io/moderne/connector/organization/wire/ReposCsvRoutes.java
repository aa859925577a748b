package io.moderne.connector.organization.wire;

import io.moderne.connector.util.Sha256;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Names derived from an organization source's URI.
 */
public final class ReposCsvRoutes {
    private static final int SOURCE_ID_LENGTH = 16;

    private ReposCsvRoutes() {
    }

    /**
     * The source URI of a file source: exactly {@code "file:" + path}. It is also the source's
     * cache key.
     */
    public static String fileSourceUri(String path) {
        return "file:" + path;
    }

    /**
     * A stable, single route segment for a source: the first 16 lowercase hex characters of the
     * SHA-256 of the source URI string.
     */
    public static String sourceIdFor(String sourceUri) {
        return Sha256.hex(sourceUri.getBytes(StandardCharsets.UTF_8)).substring(0, SOURCE_ID_LENGTH);
    }

    /**
     * A low-cardinality metrics tag for a source, without credentials, path or query:
     * {@code scheme://host} (for example {@code https://repos.example.com} or
     * {@code s3://bucket}), just the scheme when there is no host ({@code file} for file sources),
     * or {@code unknown}.
     */
    public static String sourceTag(String sourceUri) {
        URI uri;
        try {
            uri = URI.create(sourceUri);
        } catch (IllegalArgumentException e) {
            return sourceUri.startsWith("file:") ? "file" : "unknown";
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return "unknown";
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("file")) {
            return "file";
        }
        String host = uri.getHost();
        if (host == null && uri.getRawAuthority() != null) {
            // Hosts that are not valid host names (for example bucket names with '_').
            host = uri.getRawAuthority();
            host = host.substring(host.lastIndexOf('@') + 1);
            int colon = host.lastIndexOf(':');
            if (colon >= 0 && !host.endsWith("]")) {
                host = host.substring(0, colon);
            }
        }
        return host == null || host.isEmpty() ? scheme : scheme + "://" + host.toLowerCase(Locale.ROOT);
    }
}
