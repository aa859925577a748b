package io.moderne.connector.organization.wire;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * The enrichment result of one repository.
 *
 * @param alternateUri       the first alternate publication URI (the encrypted LST), if any
 * @param enrichFailedReason why enrichment failed, or {@code null} when it did not
 */
public record EnrichRow(RepoKey key,
                        @Nullable String changeset,
                        @Nullable String publishUri,
                        @Nullable String alternateUri,
                        @Nullable Instant published,
                        @Nullable String enrichFailedReason) {
}
