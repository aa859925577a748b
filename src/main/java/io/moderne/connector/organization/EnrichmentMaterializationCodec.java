package io.moderne.connector.organization;

import io.moderne.organizations.MaterializationCodec;
import io.moderne.organizations.OrganizationReader;
import io.moderne.organizations.OrganizationWriter;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Plugs {@link EnrichmentMaterialization} into the organizations CSV codec as one column,
 * {@code enrichFailedReason}. A blank cell reads as {@link EnrichmentMaterialization#EMPTY}
 * itself.
 */
final class EnrichmentMaterializationCodec implements MaterializationCodec<EnrichmentMaterialization> {
    static final String ENRICH_FAILED_REASON = "enrichFailedReason";

    private static final EnrichmentMaterializationCodec INSTANCE = new EnrichmentMaterializationCodec();

    private EnrichmentMaterializationCodec() {
    }

    static OrganizationReader<EnrichmentMaterialization> reader() {
        return new OrganizationReader<>(INSTANCE);
    }

    /**
     * A new writer on every call, because metadata accumulates on a writer.
     */
    static OrganizationWriter<EnrichmentMaterialization> writer() {
        return new OrganizationWriter<>(INSTANCE);
    }

    @Override
    public List<String> columns() {
        return List.of(ENRICH_FAILED_REASON);
    }

    @Override
    public EnrichmentMaterialization read(Map<String, String> row) {
        String reason = row.get(ENRICH_FAILED_REASON);
        return reason == null || reason.isBlank() ? EnrichmentMaterialization.EMPTY : new EnrichmentMaterialization(reason);
    }

    @Override
    public void write(@Nullable EnrichmentMaterialization value, Map<String, String> row) {
        String reason = value == null ? null : value.enrichFailedReason();
        row.put(ENRICH_FAILED_REASON, reason == null ? "" : reason);
    }
}
