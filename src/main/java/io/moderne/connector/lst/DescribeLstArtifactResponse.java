package io.moderne.connector.lst;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * What an LST's {@code scm.properties} says about it. Component names follow the property keys,
 * except {@code changeset}, which holds the {@code change} property.
 */
public record DescribeLstArtifactResponse(RepositoryInput repositoryInput,
                                          @Nullable String cloneUrl,
                                          @Nullable String changeset,
                                          @Nullable String buildId,
                                          @Nullable Long weight,
                                          @Nullable Long maxFragmentWeight,
                                          @Nullable String buildPluginName,
                                          @Nullable String buildPluginVersion,
                                          @Nullable Long lineCount,
                                          Set<String> committers) {
}
