package io.moderne.connector.lst;

/**
 * The metadata sent alongside an encrypted LST upload to the gateway (as JSON, field names equal
 * to the component names).
 *
 * @param changeset the repository's changeset before this upload, {@code ""} when there was none
 */
public record LstArtifactUpload(String origin, String path, String branch, String changeset) {
}
