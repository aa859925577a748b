/**
 * Payloads the connector sends to the gateway over RSocket to publish its enriched
 * {@code repos.csv}, one source at a time, under
 * {@code /organization/repos-csv/source/{sourceId}/...} (see {@link io.moderne.connector.organization.wire.ReposCsvRoutes#sourceIdFor}):
 * <ul>
 *   <li>{@code /raw}: {@link io.moderne.connector.organization.wire.RawCsvPush}, the source's CSV
 *       without publications and changesets;</li>
 *   <li>{@code /enrich}: {@link io.moderne.connector.organization.wire.EnrichBatch}, per-repository
 *       enrichment results ({@link io.moderne.connector.organization.wire.EnrichRow});</li>
 *   <li>{@code /cycle-complete}: {@link io.moderne.connector.organization.wire.CycleComplete}, the
 *       close of a cycle with every repository observed in it.</li>
 * </ul>
 * Every payload carries the cycle id, which increases per source. The JSON field names are the
 * record component names.
 */
package io.moderne.connector.organization.wire;
