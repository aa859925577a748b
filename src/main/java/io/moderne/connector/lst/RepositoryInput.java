package io.moderne.connector.lst;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The repository an LST was built from, as named in its {@code scm.properties}.
 */
@Value
public class RepositoryInput {
    @Nullable
    String origin;
    @Nullable
    String path;
    @Nullable
    String branch;
}
