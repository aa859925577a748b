package io.moderne.connector.organization.wire;

import java.util.Set;

/**
 * Closes one source's cycle, listing every repository observed in it.
 */
public record CycleComplete(String connectorId, String sourceUri, long cycleId, Set<RepoKey> observedRepos) {
}
