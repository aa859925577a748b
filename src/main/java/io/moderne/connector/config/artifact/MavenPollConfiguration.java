package io.moderne.connector.config.artifact;

import java.nio.file.Path;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A Maven repository polled for LSTs through its maven-indexer index
 * ({@code moderne.organization.sources.*[*].poll.maven[*]}). The index is kept in a local
 * repository directory.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MavenPollConfiguration extends MavenConfiguration {
    /**
     * Bound from {@code local-repository} as a String (the binder uses the setter's type). Unset
     * until configured or until the default directory is assigned.
     */
    private @Nullable String localRepository;

    public void setLocalRepository(@Nullable String localRepository) {
        this.localRepository = localRepository;
    }

    /**
     * The index directory; null only while no directory was configured and the default has not
     * been assigned yet.
     */
    public @Nullable Path getLocalRepository() {
        return localRepository == null ? null : Path.of(localRepository);
    }

    /**
     * Whether a directory is set, by configuration or by an earlier default assignment.
     */
    public boolean hasExplicitLocalRepository() {
        return localRepository != null;
    }
}
