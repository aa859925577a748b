// Small stand-in for the maker's io.moderne.organizations library (Organization), written from
// the connector's calls. It is not the real thing.
package io.moderne.organizations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * A tree of organizations. The root has no name; every other node has a name unique among its
 * siblings. Each node holds a mutable collection of the repositories listed directly under it
 * (not those of its descendants). The collection keeps insertion order and removes by
 * {@link RepositorySpec#equals}.
 */
public final class Organization<T> {
    private final @Nullable String name;
    private final Collection<RepositorySpec<T>> repositories = new LinkedHashSet<>();
    private final Map<String, Organization<T>> children = new LinkedHashMap<>();

    private Organization(@Nullable String name) {
        this.name = name;
    }

    /**
     * A new, empty root organization.
     */
    public static <T> Organization<T> root() {
        return new Organization<>(null);
    }

    /**
     * The repositories listed directly under this organization. Changes write through to the tree.
     */
    public Collection<RepositorySpec<T>> getRepositories() {
        return repositories;
    }

    /**
     * Visits this organization, then every descendant depth-first, parents before children.
     */
    public void forEachOrganization(Consumer<Organization<T>> action) {
        action.accept(this);
        for (Organization<T> child : List.copyOf(children.values())) {
            child.forEachOrganization(action);
        }
    }

    /**
     * A new tree combining this one with {@code other}; neither input is changed. Organizations
     * at the same path are merged. Their repositories are combined by {@link RepositorySpec.Id},
     * and a repository present in both takes {@code other}'s spec, in this tree's position.
     */
    public Organization<T> merge(Organization<T> other) {
        Organization<T> merged = new Organization<>(name);
        mergeInto(merged, this);
        mergeInto(merged, other);
        return merged;
    }

    private static <T> void mergeInto(Organization<T> target, Organization<T> source) {
        Map<RepositorySpec.Id, RepositorySpec<T>> byId = new LinkedHashMap<>();
        for (RepositorySpec<T> r : target.repositories) {
            byId.put(r.getId(), r);
        }
        for (RepositorySpec<T> r : source.repositories) {
            byId.put(r.getId(), r);
        }
        target.repositories.clear();
        target.repositories.addAll(byId.values());
        for (Organization<T> child : source.children.values()) {
            mergeInto(target.child(Objects.requireNonNull(child.name)), child);
        }
    }

    @Nullable
    String getName() {
        return name;
    }

    Collection<Organization<T>> getChildren() {
        return children.values();
    }

    /**
     * The child with this name, created (as the last child) when it does not exist yet.
     */
    Organization<T> child(String childName) {
        return children.computeIfAbsent(childName, Organization::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Organization<?> other
                && Objects.equals(name, other.name)
                && repositories.equals(other.repositories)
                && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, repositories, children);
    }

    @Override
    public String toString() {
        List<String> childNames = new ArrayList<>(children.keySet());
        return "Organization(name=" + name + ", repositories=" + repositories.size() + ", children=" + childNames + ")";
    }
}
