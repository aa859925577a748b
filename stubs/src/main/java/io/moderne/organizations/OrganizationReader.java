// Small stand-in for the maker's io.moderne.organizations library (OrganizationReader), written
// from the connector's calls. It is not the real thing.
package io.moderne.organizations;

import java.net.URI;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import static io.moderne.organizations.ReposCsvFormat.*;

/**
 * Reads a repos CSV (layout in {@link ReposCsvFormat}) into an organization tree. Columns are
 * found by header name; unknown columns are ignored and missing ones read as empty. A row gets a
 * {@code null} {@link Publication} when its publishUri, alternateUris and published cells are
 * all blank, and a {@code null} changeset when that cell is blank. Alternate URIs may be
 * separated by {@code |} or whitespace.
 */
public final class OrganizationReader<T> {
    private final MaterializationCodec<T> codec;

    public OrganizationReader(MaterializationCodec<T> codec) {
        this.codec = codec;
    }

    /**
     * The tree described by {@code csv}; an empty root for blank input. Metadata lines are skipped.
     */
    public Organization<T> fromCsv(String csv) {
        return read(csv, new LinkedHashMap<>());
    }

    /**
     * A reader that also keeps the metadata lines of the last CSV it read.
     */
    public WithMetadata<T> withMetadata() {
        return new WithMetadata<>(this);
    }

    Organization<T> read(String csv, Map<String, String> metadata) {
        Organization<T> root = Organization.root();
        int n = csv.length();
        int pos = !csv.isEmpty() && csv.charAt(0) == '\uFEFF' ? 1 : 0;
        // Blank and '#' lines before the header; '# key=value' ones are metadata.
        while (pos < n) {
            int eol = csv.indexOf('\n', pos);
            int next = eol < 0 ? n : eol + 1;
            String line = csv.substring(pos, eol < 0 ? n : eol);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            String trimmed = line.stripLeading();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                break;
            }
            if (!trimmed.isEmpty()) {
                String entry = trimmed.substring(1);
                int eq = entry.indexOf('=');
                if (eq > 0 && !entry.substring(0, eq).isBlank()) {
                    metadata.put(entry.substring(0, eq).strip(), entry.substring(eq + 1));
                }
            }
            pos = next;
        }

        List<List<String>> records = parseRecords(csv, pos);
        if (records.isEmpty()) {
            return root;
        }
        List<String> header = new ArrayList<>();
        for (String h : records.get(0)) {
            header.add(h.strip());
        }
        List<String> known = header(codec);
        for (int i = 1; i < records.size(); i++) {
            List<String> record = records.get(i);
            if (record.stream().allMatch(String::isBlank)) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (String column : known) {
                row.put(column, "");
            }
            for (int c = 0; c < header.size() && c < record.size(); c++) {
                row.put(header.get(c), record.get(c));
            }
            try {
                readRow(root, row);
            } catch (IllegalArgumentException | DateTimeParseException e) {
                throw new IllegalArgumentException("Invalid repos CSV row " + i + ": " + e.getMessage(), e);
            }
        }
        return root;
    }

    private void readRow(Organization<T> root, Map<String, String> row) {
        Organization<T> org = root;
        for (String segment : row.get(ORGANIZATION).split(String.valueOf(ORGANIZATION_SEPARATOR))) {
            String name = segment.strip();
            if (!name.isEmpty()) {
                org = org.child(name);
            }
        }
        String origin = row.get(ORIGIN);
        String path = row.get(PATH);
        String branch = row.get(BRANCH);
        if (origin.isBlank() && path.isBlank() && branch.isBlank()) {
            // An organization without repositories.
            return;
        }
        String publishUri = row.get(PUBLISH_URI).strip();
        String alternateUris = row.get(ALTERNATE_URIS).strip();
        String published = row.get(PUBLISHED).strip();
        Publication publication = null;
        if (!publishUri.isEmpty() || !alternateUris.isEmpty() || !published.isEmpty()) {
            List<URI> alternates = new ArrayList<>();
            for (String alt : alternateUris.split("[|\\s]+")) {
                if (!alt.isEmpty()) {
                    alternates.add(URI.create(alt));
                }
            }
            publication = new Publication(
                    publishUri.isEmpty() ? null : URI.create(publishUri),
                    alternates,
                    published.isEmpty() ? null : Instant.parse(published));
        }
        String changeset = row.get(CHANGESET);
        org.getRepositories().add(new RepositorySpec<>(
                new RepositorySpec.Id(origin, path, branch),
                publication,
                changeset.isBlank() ? null : changeset,
                codec.read(row)));
    }

    /**
     * Reads like {@link OrganizationReader#fromCsv} but keeps the {@code # key=value} lines of the
     * last CSV read, and returns {@code null} for blank input.
     */
    public static final class WithMetadata<T> {
        private final OrganizationReader<T> reader;
        private Map<String, String> metadata = new LinkedHashMap<>();

        WithMetadata(OrganizationReader<T> reader) {
            this.reader = reader;
        }

        public @Nullable Organization<T> fromCsv(@Nullable String csv) {
            metadata = new LinkedHashMap<>();
            if (csv == null || csv.isBlank()) {
                return null;
            }
            return reader.read(csv, metadata);
        }

        /**
         * The metadata of the last CSV read, in file order; a mutable map.
         */
        public Map<String, String> getMetadata() {
            return metadata;
        }
    }
}
