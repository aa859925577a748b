// Small stand-in for the maker's io.moderne.organizations library (the repos CSV layout shared by
// OrganizationReader and OrganizationWriter), written from the connector's calls. It is not the
// real thing.
package io.moderne.organizations;

import java.util.ArrayList;
import java.util.List;

/**
 * The repos CSV layout: optional {@code # key=value} metadata lines, then a header row, then one
 * row per repository (RFC 4180 quoting). Columns, in the order they are written:
 * {@code origin, path, branch, publishUri, alternateUris, published, changeset}, the
 * materialization codec's columns, then {@code organization}: the organization's path from the
 * top down, names separated by {@code /}, blank for the root itself. An organization with no
 * repositories and no children is written as a row with only {@code organization} set.
 */
final class ReposCsvFormat {
    static final String ORIGIN = "origin";
    static final String PATH = "path";
    static final String BRANCH = "branch";
    static final String PUBLISH_URI = "publishUri";
    static final String ALTERNATE_URIS = "alternateUris";
    static final String PUBLISHED = "published";
    static final String CHANGESET = "changeset";
    static final String ORGANIZATION = "organization";
    static final char ORGANIZATION_SEPARATOR = '/';

    private ReposCsvFormat() {
    }

    static List<String> header(MaterializationCodec<?> codec) {
        List<String> header = new ArrayList<>(List.of(ORIGIN, PATH, BRANCH, PUBLISH_URI, ALTERNATE_URIS, PUBLISHED, CHANGESET));
        header.addAll(codec.columns());
        header.add(ORGANIZATION);
        return header;
    }

    static void appendRecord(StringBuilder out, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            String f = fields.get(i);
            if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
                out.append('"').append(f.replace("\"", "\"\"")).append('"');
            } else {
                out.append(f);
            }
        }
        out.append('\n');
    }

    /**
     * Parses RFC 4180 records from {@code csv}, starting at {@code from}. Records end at LF or
     * CRLF outside quotes. A quote inside an unquoted field is kept as a literal character.
     */
    static List<List<String>> parseRecords(String csv, int from) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean fieldStart = true;
        int n = csv.length();
        for (int i = from; i < n; i++) {
            char c = csv.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < n && csv.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(c);
                }
                continue;
            }
            switch (c) {
                case '"' -> {
                    if (fieldStart) {
                        inQuotes = true;
                    } else {
                        field.append(c);
                    }
                    fieldStart = false;
                }
                case ',' -> {
                    record.add(field.toString());
                    field.setLength(0);
                    fieldStart = true;
                }
                case '\r', '\n' -> {
                    if (c == '\r' && i + 1 < n && csv.charAt(i + 1) == '\n') {
                        i++;
                    }
                    record.add(field.toString());
                    records.add(record);
                    record = new ArrayList<>();
                    field.setLength(0);
                    fieldStart = true;
                }
                default -> {
                    field.append(c);
                    fieldStart = false;
                }
            }
        }
        if (inQuotes) {
            throw new IllegalArgumentException("Malformed CSV: unterminated quoted field");
        }
        if (!record.isEmpty() || !fieldStart) {
            record.add(field.toString());
            records.add(record);
        }
        return records;
    }
}
