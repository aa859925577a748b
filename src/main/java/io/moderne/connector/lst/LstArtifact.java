package io.moderne.connector.lst;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * An LST artifact found in an artifact repository.
 *
 * @param repository in polling mode the poll repository's base URI (the key of the repository
 *                   map); in lock mode the artifact's own URI
 * @param location   the artifact within its repository: a Maven coordinate, an Artifactory
 *                   path, an S3 object key, or the full URL in lock mode
 * @param timestamp  when the artifact was last modified, in epoch milliseconds, if known
 */
public record LstArtifact(URI repository, String location, @Nullable Long timestamp) {
}
