// Small stand-in for the maker's io.moderne.organizations library (Publication), written from the
// connector's calls. It is not the real thing.
package io.moderne.organizations;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Where a repository's LST is published: the primary remote URI, any alternate URIs and the time
 * it was published. An immutable value.
 */
public final class Publication {
    private final @Nullable URI remoteUri;
    private final List<URI> alternateRemoteUris;
    private final @Nullable Instant published;

    public Publication(@Nullable URI remoteUri, @Nullable List<URI> alternateRemoteUris) {
        this(remoteUri, alternateRemoteUris, null);
    }

    /**
     * A null alternates list is stored as an empty list.
     */
    public Publication(@Nullable URI remoteUri, @Nullable List<URI> alternateRemoteUris, @Nullable Instant published) {
        this.remoteUri = remoteUri;
        this.alternateRemoteUris = alternateRemoteUris == null ? List.of() : List.copyOf(alternateRemoteUris);
        this.published = published;
    }

    public @Nullable URI getRemoteUri() {
        return remoteUri;
    }

    public @Nullable List<URI> getAlternateRemoteUris() {
        return alternateRemoteUris;
    }

    public @Nullable Instant getPublished() {
        return published;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Publication p
                && Objects.equals(remoteUri, p.remoteUri)
                && alternateRemoteUris.equals(p.alternateRemoteUris)
                && Objects.equals(published, p.published);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteUri, alternateRemoteUris, published);
    }

    @Override
    public String toString() {
        return "Publication(remoteUri=" + remoteUri + ", alternateRemoteUris=" + alternateRemoteUris
                + ", published=" + published + ")";
    }
}
