package io.moderne.connector.organization.wire;

import org.jspecify.annotations.Nullable;

/**
 * Identifies a repository: origin, path and branch.
 */
public record RepoKey(@Nullable String origin, @Nullable String path, @Nullable String branch) {
}
