package io.moderne.connector.organization;

import io.moderne.connector.organization.wire.EnrichRow;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The logic behind a single execution of enrichment of an organizations CSV.
 */
public interface EnrichmentStrategy {

    /**
     * Enrich the given CSV. Enriched rows get passed to {@code rowsConsumer}.
     * @param csv          the CSV to enrich.
     * @param previousCsv  a second CSV, may be null.
     * @param batchSize    number of rows to deliver to the rowsConsumer per batch.
     * @param rowsConsumer receives enriched rows.
     * @return the enriched CSV
     */
    byte[] enrich(
            byte[] csv,
            byte @Nullable [] previousCsv,
            int batchSize,
            Consumer<List<EnrichRow>> rowsConsumer);
}
