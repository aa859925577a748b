// Small stand-in for the maker's io.moderne.organizations library (OrganizationWriter), written
// from the connector's calls. It is not the real thing.
package io.moderne.organizations;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static io.moderne.organizations.ReposCsvFormat.*;

/**
 * Writes an organization tree as a repos CSV (layout in {@link ReposCsvFormat}). Metadata added
 * with {@link #metadata} accumulates on this writer and is written before the header of every
 * CSV it produces.
 */
public final class OrganizationWriter<T> {
    private final MaterializationCodec<T> codec;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public OrganizationWriter(MaterializationCodec<T> codec) {
        this.codec = codec;
    }

    /**
     * Adds (or replaces) a {@code # key=value} metadata line. The key must be non-empty, without
     * surrounding whitespace, {@code =} or line breaks; the value must not contain line breaks.
     */
    public OrganizationWriter<T> metadata(String key, String value) {
        if (key.isEmpty() || !key.equals(key.strip()) || key.indexOf('=') >= 0
                || key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Invalid metadata key: '" + key + "'");
        }
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Metadata value for '" + key + "' must not contain line breaks");
        }
        metadata.put(key, value);
        return this;
    }

    public String toCsv(Organization<T> organization) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            out.append("# ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        List<String> header = header(codec);
        appendRecord(out, header);
        writeOrganization(out, header, organization, "");
        return out.toString();
    }

    private void writeOrganization(StringBuilder out, List<String> header, Organization<T> org, String orgPath) {
        for (RepositorySpec<T> repo : org.getRepositories()) {
            Map<String, String> row = new HashMap<>();
            codec.write(repo.getMaterialized(), row);
            row.put(ORIGIN, repo.getId().getOrigin());
            row.put(PATH, repo.getId().getPath());
            row.put(BRANCH, repo.getId().getBranch());
            Publication pub = repo.getPublication();
            if (pub != null) {
                URI remote = pub.getRemoteUri();
                row.put(PUBLISH_URI, remote == null ? "" : remote.toString());
                List<URI> alternates = pub.getAlternateRemoteUris();
                row.put(ALTERNATE_URIS, alternates == null ? "" : alternates.stream()
                        .map(URI::toString)
                        .collect(Collectors.joining("|")));
                row.put(PUBLISHED, pub.getPublished() == null ? "" : pub.getPublished().toString());
            }
            row.put(CHANGESET, repo.getChangeset() == null ? "" : repo.getChangeset());
            row.put(ORGANIZATION, orgPath);
            appendRecord(out, values(header, row));
        }
        if (org.getName() != null && org.getRepositories().isEmpty() && org.getChildren().isEmpty()) {
            appendRecord(out, values(header, Map.of(ORGANIZATION, orgPath)));
        }
        for (Organization<T> child : org.getChildren()) {
            String childPath = orgPath.isEmpty() ? child.getName() : orgPath + ORGANIZATION_SEPARATOR + child.getName();
            writeOrganization(out, header, child, childPath);
        }
    }

    private static List<String> values(List<String> header, Map<String, String> row) {
        List<String> values = new ArrayList<>(header.size());
        for (String column : header) {
            String v = row.get(column);
            values.add(v == null ? "" : v);
        }
        return values;
    }
}
