// Small stand-in for the maker's io.moderne.organizations library (the hook through which a
// materialization type adds its columns to the CSV), written from the connector's calls. It is
// not the real thing.
package io.moderne.organizations;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maps a repository's materialization of type {@code T} to and from extra CSV columns.
 */
public interface MaterializationCodec<T> {

    /**
     * The names of the columns this codec reads and writes, in the order they are written.
     */
    List<String> columns();

    /**
     * Build the materialization of one row. {@code row} maps every header name of the CSV to the
     * row's value ({@code ""} when the cell is empty or the column is missing).
     */
    T read(Map<String, String> row);

    /**
     * Put {@code value} into {@code row}, keyed by the names of {@link #columns()}. Columns left
     * unset are written empty.
     */
    void write(@Nullable T value, Map<String, String> row);
}
