// Small stand-in for the maker's io.moderne.organizations library (RepositorySpec), written from
// the connector's calls. It is not the real thing.
package io.moderne.organizations;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One repository row of an organization: its id, where its LST is published, the changeset the
 * LST was built from and a materialization of type {@code T}. Immutable, with value equality;
 * the {@code with*} methods return changed copies.
 */
public final class RepositorySpec<T> {
    private final Id id;
    private final @Nullable Publication publication;
    private final @Nullable String changeset;
    private final T materialized;

    public RepositorySpec(Id id, @Nullable Publication publication, @Nullable String changeset, T materialized) {
        this.id = Objects.requireNonNull(id, "id");
        this.publication = publication;
        this.changeset = changeset;
        this.materialized = materialized;
    }

    public Id getId() {
        return id;
    }

    public @Nullable Publication getPublication() {
        return publication;
    }

    public @Nullable String getChangeset() {
        return changeset;
    }

    public T getMaterialized() {
        return materialized;
    }

    public RepositorySpec<T> withPublication(@Nullable Publication publication) {
        return new RepositorySpec<>(id, publication, changeset, materialized);
    }

    public RepositorySpec<T> withChangeset(@Nullable String changeset) {
        return new RepositorySpec<>(id, publication, changeset, materialized);
    }

    public RepositorySpec<T> withMaterialized(T materialized) {
        return new RepositorySpec<>(id, publication, changeset, materialized);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepositorySpec<?> r
                && id.equals(r.id)
                && Objects.equals(publication, r.publication)
                && Objects.equals(changeset, r.changeset)
                && Objects.equals(materialized, r.materialized);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, publication, changeset, materialized);
    }

    @Override
    public String toString() {
        return "RepositorySpec(id=" + id + ", publication=" + publication + ", changeset=" + changeset
                + ", materialized=" + materialized + ")";
    }

    /**
     * Identity of a repository: origin, path and branch. A null part is stored as {@code ""}.
     */
    public static final class Id {
        private final String origin;
        private final String path;
        private final String branch;

        public Id(@Nullable String origin, @Nullable String path, @Nullable String branch) {
            this.origin = origin == null ? "" : origin;
            this.path = path == null ? "" : path;
            this.branch = branch == null ? "" : branch;
        }

        public String getOrigin() {
            return origin;
        }

        public String getPath() {
            return path;
        }

        public String getBranch() {
            return branch;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Id i && origin.equals(i.origin) && path.equals(i.path) && branch.equals(i.branch);
        }

        @Override
        public int hashCode() {
            return Objects.hash(origin, path, branch);
        }

        @Override
        public String toString() {
            return origin + "/" + path + "@" + branch;
        }
    }
}
