package io.moderne.connector.organization;

import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationReader;
import io.moderne.organizations.OrganizationWriter;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Parse / mutate / serialize the organizations CSV with enrichment-aware helpers
 * sitting on top of the organizations CSV codec.
 */
public final class EnrichmentCsv {
    private EnrichmentCsv() {
    }

    public static RepoKey keyOf(RepositorySpec<?> spec) {
        return new RepoKey(spec.getId().getOrigin(), spec.getId().getPath(), spec.getId().getBranch());
    }

    public static ParsedCsv parse(byte @Nullable [] csvBytes) {
        if (csvBytes == null || csvBytes.length == 0) {
            // Null or empty input yields an empty root and a mutable metadata map that callers can
            // add to.
            return new ParsedCsv(Organization.root(), new HashMap<>());
        }
        return parse(new String(csvBytes, StandardCharsets.UTF_8));
    }

    public static ParsedCsv parse(@Nullable String csv) {
        if (csv == null || csv.isBlank()) {
            return new ParsedCsv(Organization.root(), new HashMap<>());
        }
        OrganizationReader.WithMetadata r = EnrichmentMaterializationCodec.reader().withMetadata();
        Organization<EnrichmentMaterialization> tree = r.fromCsv(csv);
        // A reader that returns no tree is treated like empty input. The metadata map comes from
        // the reader.
        return new ParsedCsv(tree == null ? Organization.root() : tree, r.getMetadata());
    }

    public static byte[] serialize(Organization<EnrichmentMaterialization> tree, Map<String, String> metadata) {
        return serializeToString(tree, metadata).getBytes(StandardCharsets.UTF_8);
    }

    public static String serializeToString(Organization<EnrichmentMaterialization> tree, Map<String, String> metadata) {
        // This mutates the caller's tree in place, so serializing also fills in empty
        // publications.
        normalizePublications(tree);
        OrganizationWriter<EnrichmentMaterialization> w = EnrichmentMaterializationCodec.writer();
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            w.metadata(e.getKey(), e.getValue());
        }
        return w.toCsv(tree);
    }

    /**
     * Ensure every {@link Publication} in {@code tree} is non-null: repos without a publication
     * get an empty one with no remote URI and no alternates.
     */
    public static void normalizePublications(Organization<EnrichmentMaterialization> tree) {
        tree.forEachOrganization(org -> {
            // Specs are collected first and replaced afterwards, so the repository collection is
            // not modified while it is being iterated.
            List<RepositorySpec<EnrichmentMaterialization>> needsReplace = new ArrayList<>();
            for (RepositorySpec<EnrichmentMaterialization> r : org.getRepositories()) {
                if (r.getPublication() == null) {
                    needsReplace.add(r);
                }
            }
            for (RepositorySpec<EnrichmentMaterialization> r : needsReplace) {
                // Replacement relies on equality of the spec, because specs are immutable and have
                // to be swapped with remove and add.
                org.getRepositories().remove(r);
                org.getRepositories().add(r.withPublication(new Publication(null, List.of())));
            }
        });
    }

    public static Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> indexByKey(Organization<EnrichmentMaterialization> tree) {
        Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> byKey = new HashMap<>();
        tree.forEachOrganization(org -> {
            for (RepositorySpec<EnrichmentMaterialization> r : org.getRepositories()) {
                // The key ignores the org, so the same origin/path/branch in two orgs keeps only
                // the last one visited.
                byKey.put(keyOf(r), r);
            }
        });
        return byKey;
    }

    /**
     * Collect every (org, repo) pair in {@code tree}, keeping the parent org so that
     * updates can later be applied to its repositories.
     */
    public static List<OrgRepo> collectRepos(Organization<EnrichmentMaterialization> tree) {
        List<OrgRepo> all = new ArrayList<>();
        tree.forEachOrganization(org -> {
            for (RepositorySpec<EnrichmentMaterialization> r : org.getRepositories()) {
                all.add(new OrgRepo(org, r));
            }
        });
        return all;
    }

    public static void applyUpdates(List<Update> updates) {
        for (Update u : updates) {
            // Nulls are skipped, so the null results of clearedPublication can be passed in
            // directly.
            if (u == null) continue;
            u.org().getRepositories().remove(u.oldSpec());
            u.org().getRepositories().add(u.newSpec());
        }
    }

    /**
     * Parse a CSV in the same format as {@link #serializeToString} and return its first repo.
     * Returns {@code null} when the CSV has no repos.
     */
    public static @Nullable RepositorySpec<EnrichmentMaterialization> parseOneRepo(@Nullable String csv) {
        if (csv == null || csv.isBlank()) return null;
        ParsedCsv parsed = parse(csv);
        // Returns on the first repo in forEachOrganization order; any other repos are ignored.
        for (OrgRepo or : collectRepos(parsed.tree())) {
            return or.spec();
        }
        return null;
    }

    /**
     * The first alternate {@code remoteUri} on a {@link Publication}, or null when there isn't
     * one.
     */
    public static @Nullable URI firstAlternate(Publication pub) {
        List<URI> alts = pub.getAlternateRemoteUris();
        // A null alternates list is treated like an empty one.
        return alts == null || alts.isEmpty() ? null : alts.get(0);
    }

    /**
     * Copy publication + changeset + materialized from {@code prev} onto {@code newSpec}.
     */
    public static RepositorySpec<EnrichmentMaterialization> applyOutcomeFromPrev(
            RepositorySpec<EnrichmentMaterialization> newSpec,
            RepositorySpec<EnrichmentMaterialization> prev) {
        Publication prevPub = prev.getPublication();
        // A missing publication stays null rather than becoming empty, and null alternates are
        // normalized to an empty list.
        Publication copied = prevPub == null
                ? null
                : new Publication(prevPub.getRemoteUri(),
                prevPub.getAlternateRemoteUris() == null ? List.of() : prevPub.getAlternateRemoteUris(),
                prevPub.getPublished());
        return newSpec.withPublication(copied).withChangeset(prev.getChangeset()).withMaterialized(prev.getMaterialized());
    }

    /**
     * If {@code orgRepo} carries any publication or non-empty materialized state, produce an
     * {@link Update} that wipes both. Returns null when there's nothing to clear.
     */
    public static @Nullable Update clearedPublication(OrgRepo or) {
        RepositorySpec<EnrichmentMaterialization> spec = or.spec();
        // EMPTY is compared by identity, so a separate instance with equal content is still
        // cleared.
        if (spec.getPublication() == null && spec.getMaterialized() == EnrichmentMaterialization.EMPTY) {
            return null;
        }
        RepositorySpec<EnrichmentMaterialization> cleared = spec
                .withPublication(null)
                .withMaterialized(EnrichmentMaterialization.EMPTY);
        return new Update(or.org(), spec, cleared);
    }

    /**
     * Build a failed-state update for {@code orgRepo}: drop all alternate publication URIs but
     * carry the original remote URI and published time forward, and record the error message
     * as the materialized state.
     */
    public static Update failedEnrichment(OrgRepo orgRepo, String errorMessage) {
        RepositorySpec<EnrichmentMaterialization> spec = orgRepo.spec();
        Publication oldPub = spec.getPublication();
        // The remote URI and publish time survive the failure, and all alternates are dropped.
        Publication failed = new Publication(
                oldPub == null ? null : oldPub.getRemoteUri(),
                List.of(),
                oldPub == null ? null : oldPub.getPublished());
        RepositorySpec<EnrichmentMaterialization> newSpec = spec
                .withPublication(failed)
                .withMaterialized(new EnrichmentMaterialization(errorMessage));
        return new Update(orgRepo.org(), spec, newSpec);
    }

    public record ParsedCsv(Organization<EnrichmentMaterialization> tree, Map<String, String> metadata) {
    }

    public record OrgRepo(Organization<EnrichmentMaterialization> org, RepositorySpec<EnrichmentMaterialization> spec) {
    }

    /**
     * The old spec is kept so applyUpdates can remove it by equality before adding the new one.
     */
    public record Update(Organization<EnrichmentMaterialization> org,
                  RepositorySpec<EnrichmentMaterialization> oldSpec,
                  RepositorySpec<EnrichmentMaterialization> newSpec) {
    }
}
