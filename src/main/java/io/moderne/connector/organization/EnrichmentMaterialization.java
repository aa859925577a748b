package io.moderne.connector.organization;

import org.jspecify.annotations.Nullable;

/**
 * The connector's per-repository materialization in the organizations CSV.
 *
 * @param enrichFailedReason why the last enrichment of the repository failed, or {@code null}
 */
public record EnrichmentMaterialization(@Nullable String enrichFailedReason) {

    /**
     * No materialized state. Rows without it are read as this very instance, and callers compare
     * with it by identity.
     */
    public static final EnrichmentMaterialization EMPTY = new EnrichmentMaterialization(null);
}
