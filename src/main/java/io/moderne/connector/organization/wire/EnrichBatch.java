package io.moderne.connector.organization.wire;

import java.util.List;

/**
 * A batch of enrichment results of one source's cycle; an empty batch is a heartbeat.
 */
public record EnrichBatch(String connectorId, String sourceUri, long cycleId, List<EnrichRow> rows) {
}
