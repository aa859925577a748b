package io.moderne.connector.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Migrates deprecated moderne.agent.* properties to their new equivalents
 * at Spring Environment post-processing time, so downstream components
 * see the new names.
 * Uses relaxed binding comparison to handle case and dash differences
 * (e.g. skipPollOnStartup vs skip-poll-on-startup vs skippollonstartup).
 */
public class ConnectorConfigMigrationPostProcessor implements EnvironmentPostProcessor {

    private static final String SOURCE_NAME = "connectorPropertyMigration";
    private final Log log;

    /**
     * Properties that map directly (one old key to one new key).
     */
    private static final Map<String, String> DIRECT_MAPPINGS = Map.ofEntries(
            Map.entry("moderne.agent.token", "moderne.connector.token"),
            Map.entry("moderne.agent.api-gateway-rsocket-uri", "moderne.connector.api-gateway-rsocket-uri"),
            Map.entry("moderne.agent.crypto.symmetric-key", "moderne.connector.crypto.symmetric-key"),
            Map.entry("moderne.agent.nickname", "moderne.connector.nickname"),
            Map.entry("moderne.agent.api-gateway.proxy.host", "moderne.connector.api-gateway.proxy.host"),
            Map.entry("moderne.agent.api-gateway.proxy.port", "moderne.connector.api-gateway.proxy.port"),
            Map.entry("moderne.agent.organization.repos-csv", "moderne.organization.sources.http[0].uri")
    );

    /**
     * Deprecated properties that currently have no usable replacement: the
     * connector logs a warning and they are left unmigrated.
     */
    private static final Map<String, String> DEAD_PROPERTIES = Map.ofEntries(
            Map.entry("moderne.agent.organization.devCenter", "replaced by DevCenter recipes"),
            Map.entry("moderne.agent.organization.updateIntervalSeconds", "global org-source update interval is no longer used"),
            Map.entry("moderne.agent.tenantDomain", "multi-tenant support has been removed"),
            Map.entry("moderne.agent.apiGateway.bearerToken", "no longer used; the connector authenticates to the gateway via its rsocket URI credentials"),
            Map.entry("moderne.agent.visualization.useOnlyConfigured", "feature removed"),
            Map.entry("moderne.agent.recipe.useOnlyConfigured", "feature removed; all configured repositories are always used"),
            Map.entry("moderne.recipe.marketplace.repositories.use-only-configured", "feature removed; all configured repositories are always used")
    );

    /** {@link #DEAD_PROPERTIES} keys pre-normalized via {@link #toRelaxed(String)} for lookup. */
    private static final Map<String, String> DEAD_PROPERTIES_RELAXED = new LinkedHashMap<>();
    static {
        // DEAD_PROPERTIES is declared above, so it is already initialized here. Its camelCase keys
        // are lowercased, e.g. moderne.agent.tenantDomain becomes moderne.agent.tenantdomain,
        // which also matches tenant-domain.
        for (Map.Entry<String, String> e : DEAD_PROPERTIES.entrySet()) {
            DEAD_PROPERTIES_RELAXED.put(toRelaxed(e.getKey()), e.getValue());
        }
    }

    /**
     * Prefix-based mappings: old prefix -> new prefix.
     * Sub-properties are appended to the new prefix during migration.
     */
    private static final Map<String, String> PREFIX_MAPPINGS = Map.ofEntries(
            Map.entry("moderne.agent.github", "moderne.scm.github"),
            Map.entry("moderne.agent.gitlab", "moderne.scm.gitlab"),
            Map.entry("moderne.agent.bitbucket-cloud", "moderne.scm.bitbucket-cloud"),
            Map.entry("moderne.agent.bitbucket", "moderne.scm.bitbucket-datacenter"),
            Map.entry("moderne.agent.azure-dev-ops", "moderne.scm.azure-devops"),
            Map.entry("moderne.organization.reader.sources.http", "moderne.organization.sources.http"),
            Map.entry("moderne.organization.reader.sources.s3", "moderne.organization.sources.s3"),
            Map.entry("moderne.agent.pypi", "moderne.recipe.marketplace.repositories.pypi"),
            Map.entry("moderne.agent.http-tool", "moderne.connector.http-tool"),
            // Legacy moderne.agent.recipe.* config now lives under moderne.connector.recipe.*.
            Map.entry("moderne.agent.recipe", "moderne.connector.recipe"),
            // moderne.agent.default-commit-options now lives under moderne.scm.*.
            Map.entry("moderne.agent.default-commit-options", "moderne.scm.default-commit-options"),
            // moderne.agent.cli.download-instructions now lives under moderne.ui.*.
            Map.entry("moderne.agent.cli.download-instructions", "moderne.ui.cli-download-instructions"),
            // Legacy moderne.agent.ui.X = Y -> moderne.ui.X = Y.
            Map.entry("moderne.agent.ui", "moderne.ui"),
            // moderne.agent.personal-access-tokens is now under moderne.authorization.access-tokens.
            Map.entry("moderne.agent.personal-access-tokens", "moderne.authorization.access-tokens")
    );

    /** Substring rewrites applied to keys under tool config subtrees. */
    private static final Map<String, String> FIELD_RENAMES = Map.ofEntries(
            Map.entry(".url", ".uri"),
            Map.entry(".ast-query-filters", ".lst-query-filters"),
            Map.entry(".astQueryFilters", ".lstQueryFilters"),
            Map.entry(".astqueryfilters", ".lstqueryfilters")
    );

    /** Relaxed-form prefixes under which FIELD_RENAMES may be applied (subtree opt-in). */
    private static final List<String> TOOL_CONFIG_PREFIXES_RELAXED = List.of(
            "moderne.scm.",
            "moderne.recipe.marketplace.repositories.",
            "moderne.organization.sources.",
            "moderne.connector.http-tool",
            "moderne.ui."
    ).stream().map(ConnectorConfigMigrationPostProcessor::toRelaxed).toList();

    /**
     * Normalize a property name for case- and separator-insensitive matching,
     * mirroring Spring Boot relaxed binding enough for migration lookups.
     */
    private static String toRelaxed(String name) {
        // Example: skip-poll-on-startup and skipPollOnStartup both become skippollonstartup. Dots,
        // brackets and underscores are kept.
        return name.replace("-", "").toLowerCase();
    }

    /**
     * Rename deprecated tool-config field names to canonical ones, gated on
     * the key being within a tool config subtree.
     */
    private static String rewriteToolConfigFieldName(String key) {
        String relaxed = toRelaxed(key);
        // The gate compares relaxed forms, so case and dash variants of the subtree roots still
        // qualify.
        boolean inToolPath = TOOL_CONFIG_PREFIXES_RELAXED.stream().anyMatch(relaxed::startsWith);
        if (!inToolPath) {
            return key;
        }

        // Only the first matching rename is applied. Matching uses the key as given,
        // case-sensitive, which is why the lowercase .astqueryfilters entry is needed: keys built
        // by prefix migration carry a relaxed tail.
        for (Map.Entry<String, String> rename : FIELD_RENAMES.entrySet()) {
            String fieldName = rename.getKey();
            String replacement = rename.getValue();
            // Example: moderne.scm.github[0].url becomes moderne.scm.github[0].uri. The leading
            // dot keeps endpoint-url from matching.
            if (key.endsWith(fieldName)) {
                return key.substring(0, key.length() - fieldName.length()) + replacement;
            }
            // This handles an indexed field: moderne.ui.links.url[0] becomes
            // moderne.ui.links.uri[0].
            int idx = key.indexOf(fieldName + "[");
            if (idx >= 0) {
                return key.substring(0, idx) + replacement + key.substring(idx + fieldName.length());
            }
        }

        return key;
    }

    /** PREFIX_MAPPINGS keys pre-normalized via {@link #toRelaxed(String)} for lookup, sorted longest first. */
    private static final List<Map.Entry<String, String>> PREFIX_MAPPINGS_RELAXED;
    /** DIRECT_MAPPINGS keys pre-normalized via {@link #toRelaxed(String)} for lookup. */
    private static final Map<String, String> DIRECT_MAPPINGS_RELAXED = new LinkedHashMap<>();
    static {
        for (Map.Entry<String, String> e : DIRECT_MAPPINGS.entrySet()) {
            DIRECT_MAPPINGS_RELAXED.put(toRelaxed(e.getKey()), e.getValue());
        }
        // Sort prefix mappings by descending key length (longest first) so that
        // more specific prefixes (e.g. agent.bitbucket-cloud) match before less specific ones (e.g. agent.bitbucket)
        PREFIX_MAPPINGS_RELAXED = new ArrayList<>();
        for (Map.Entry<String, String> e : PREFIX_MAPPINGS.entrySet()) {
            PREFIX_MAPPINGS_RELAXED.add(Map.entry(toRelaxed(e.getKey()), e.getValue()));
        }
        // The prefix test in the scan has no dot boundary. Relaxed moderne.agent.bitbucketcloud
        // (28 chars) must therefore be tried before moderne.agent.bitbucket (23 chars), which is
        // also a prefix of it. Subtracting lengths cannot overflow at these sizes.
        PREFIX_MAPPINGS_RELAXED.sort((a, b) -> b.getKey().length() - a.getKey().length());
    }

    /** Relaxed prefixes of the poller configs (artifactory and maven), for extracting the poll source's prefix. */
    private static final String POLL_ARTIFACTORY_PREFIX = toRelaxed("moderne.connector.organization.poll.artifactory");
    private static final String POLL_MAVEN_PREFIX = toRelaxed("moderne.connector.organization.poll.maven");

    /** Relaxed canonical S3 sources prefix, used to compute the next free index during the agent.s3 migration. */
    private static final String CANONICAL_S3_SOURCES_PREFIX = toRelaxed("moderne.organization.sources.s3");

    /** Relaxed legacy S3 prefix ({@code moderne.agent.s3}, bucketUri/region/...), used when migrating deprecated S3 config. */
    private static final String AGENT_S3_PREFIX = toRelaxed("moderne.agent.s3");

    public ConnectorConfigMigrationPostProcessor(DeferredLogFactory logFactory) {
        this.log = logFactory.getLog(ConnectorConfigMigrationPostProcessor.class);
    }

    /**
     * Step order matters. The poll check throws before anything is added, and the later migrations
     * read keys that the direct and prefix pass put into remapped.
     */
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Reject removed global poller configuration up front.
        failFastOnRemovedGlobalPoll(environment);

        Map<String, Object> remapped = new LinkedHashMap<>();

        // Collect canonical keys that already exist to avoid overwriting
        Set<String> existingRelaxed = new HashSet<>();
        // This snapshot is taken before any migration, so it holds only keys the user actually
        // configured.
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String name : eps.getPropertyNames()) {
                    existingRelaxed.add(toRelaxed(name));
                }
            }
        }

        // Track migrated target keys to enforce first-seen-wins:
        // since iteration is ordered by property source priority (highest first),
        // the first migrated value for a given target wins.
        Set<String> remappedRelaxed = new HashSet<>();

        // Scan all property sources for deprecated keys
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    String relaxed = toRelaxed(propertyName);

                    // Deprecated properties with no usable replacement are left unmigrated.
                    if (DEAD_PROPERTIES_RELAXED.containsKey(relaxed)) {
                        continue;
                    }

                    // Check direct mappings (exact match)
                    String directTarget = DIRECT_MAPPINGS_RELAXED.get(relaxed);
                    if (directTarget != null) {
                        String targetRelaxed = toRelaxed(directTarget);
                        // A canonical key set in any source, at any priority, blocks migration.
                        // The add is only reached when the key is not already set, and it returns
                        // false when a higher-priority source already claimed this target.
                        if (!existingRelaxed.contains(targetRelaxed) && remappedRelaxed.add(targetRelaxed)) {
                            Object value = eps.getProperty(propertyName);
                            value = migrateValue(directTarget, value);
                            remapped.put(directTarget, value);
                            log.info("Config migration: %s -> %s".formatted(propertyName, directTarget));
                        }
                        // This runs even when the target was skipped, so a direct-mapped name is
                        // never also tried against the prefix mappings.
                        continue;
                    }

                    // Check prefix mappings (prefix match, longest prefix first wins)
                    for (Map.Entry<String, String> prefixEntry : PREFIX_MAPPINGS_RELAXED) {
                        String relaxedPrefix = prefixEntry.getKey();
                        String targetPrefix = prefixEntry.getValue();
                        if (relaxed.startsWith(relaxedPrefix)) {
                            // The tail is cut from the relaxed name, so a migrated key keeps the
                            // target prefix's spelling but gets a lowercased, dash-free tail. For
                            // example, moderne.agent.github[0].allowable-organizations becomes
                            // moderne.scm.github[0].allowableorganizations.
                            String suffix = relaxed.substring(relaxedPrefix.length());
                            String remappedKey = targetPrefix + suffix;
                            remappedKey = rewriteToolConfigFieldName(remappedKey);
                            String remappedKeyRelaxed = toRelaxed(remappedKey);
                            if (!existingRelaxed.contains(remappedKeyRelaxed) && remappedRelaxed.add(remappedKeyRelaxed)) {
                                remapped.put(remappedKey, eps.getProperty(propertyName));
                                log.debug("Config migration: %s -> %s".formatted(propertyName, remappedKey));
                            }
                            // Stop at the first matching prefix even if its target was skipped, so
                            // a shorter prefix never gets a second chance.
                            break;
                        }
                    }
                }
            }
        }

        // Rewrite the moderne.connector.api-gateway-rsocket-uri path component if present.
        migrateRsocketUri(environment, remapped);

        // Migrate legacy moderne.agent.llm.* to moderne.moddy.<provider>.*
        migrateLegacyLlmConfig(environment, remapped, existingRelaxed, remappedRelaxed);

        // Migrate deprecated moderne.agent.artifactIndexIntervalSeconds
        // to *.interval on every poll source
        // (moderne.connector.organization.poll.{artifactory,maven}[*]).
        migrateArtifactIndexInterval(environment, remapped, existingRelaxed, remappedRelaxed);

        // Migrate deprecated per-source moderne.agent.s3[*].{bucketUri,region,...}
        // (the CSV-over-S3 approximation) to moderne.organization.sources.s3[*].{uri,region,...}.
        migrateAgentS3Sources(environment, remapped, existingRelaxed, remappedRelaxed);

        // Scan tool config subtrees for deprecated field names
        // (`url` -> `uri`, `ast-query-filters` -> `lst-query-filters`) and inject canonical fields.
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    // Keys already under canonical subtrees get a renamed copy, and the old-named
                    // key stays in place. Prefix-migrated keys were renamed earlier and are not in
                    // any source yet, so they are not seen here.
                    String rewritten = rewriteToolConfigFieldName(propertyName);
                    if (!rewritten.equals(propertyName)) {
                        String rewrittenRelaxed = toRelaxed(rewritten);
                        if (!existingRelaxed.contains(rewrittenRelaxed) && remappedRelaxed.add(rewrittenRelaxed)) {
                            remapped.put(rewritten, eps.getProperty(propertyName));
                            log.info("Config migration: %s -> %s (field rename)".formatted(propertyName, rewritten));
                        }
                    }
                }
            }
        }

        if (!remapped.isEmpty()) {
            MutablePropertySources propertySources = environment.getPropertySources();
            // Adding first gives migrated values the highest precedence. No source is added when
            // nothing was migrated.
            propertySources.addFirst(new MapPropertySource(SOURCE_NAME, remapped));
            log.info("Migrated %s properties from deprecated format to canonical format".formatted(remapped.size()));
        }

        // This runs after the migrated source is added. The deprecated originals remain, so each
        // migrated moderne.agent.* key is still warned about.
        logDeprecations(environment);
    }

    /**
     * Migrates legacy moderne.agent.llm.* properties to the canonical
     * moderne.moddy.<provider>.* structure. The provider name is converted from
     * underscored format (e.g. open_ai) to canonical format (e.g. openai).
     */
    private void migrateLegacyLlmConfig(ConfigurableEnvironment environment, Map<String, Object> remapped,
                                         Set<String> existingRelaxed, Set<String> remappedRelaxed) {
        String legacyPrefix = "moderne.agent.llm";
        String provider = environment.getProperty(legacyPrefix + ".provider");
        if (provider == null || provider.isBlank()) {
            return;
        }
        // Example: " Open_AI " becomes openai. Dashes are kept.
        String providerKey = provider.trim().toLowerCase().replace("_", "");

        // prefixLen is taken from the literal prefix. Cutting the original name at this length
        // assumes the name differs from it only in case.
        int prefixLen = legacyPrefix.length() + 1; // +1 for the dot
        String relaxedPrefix = toRelaxed(legacyPrefix) + ".";

        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    String relaxed = toRelaxed(propertyName);
                    // The length guard ensures a non-empty suffix.
                    if (relaxed.startsWith(relaxedPrefix) && propertyName.length() > prefixLen) {
                        String originalSuffix = propertyName.substring(prefixLen);
                        String relaxedSuffix = relaxed.substring(relaxedPrefix.length());

                        // The provider selector itself is not migrated
                        if (relaxedSuffix.equals("provider")) {
                            continue;
                        }

                        // Field renames
                        String target;
                        // admin-only is provider-independent. Other keys keep their original
                        // spelling: with provider open_ai, moderne.agent.llm.api-key becomes
                        // moderne.moddy.openai.api-key, and url becomes moderne.moddy.openai.uri.
                        if (relaxedSuffix.equals("adminonly")) {
                            target = "moderne.moddy.admin-only";
                        } else if (relaxedSuffix.equals("url")) {
                            target = "moderne.moddy." + providerKey + ".uri";
                        } else {
                            target = "moderne.moddy." + providerKey + "." + originalSuffix;
                        }

                        String targetRelaxed = toRelaxed(target);
                        if (!existingRelaxed.contains(targetRelaxed) && remappedRelaxed.add(targetRelaxed)) {
                            remapped.put(target, eps.getProperty(propertyName));
                            log.info("Config migration: %s -> %s".formatted(propertyName, target));
                        }
                    }
                }
            }
        }
    }

    /**
     * Migrate deprecated {@code moderne.agent.artifactIndexIntervalSeconds} to the
     * {@code *.interval} field of each configured poll source (artifactory, maven).
     * Converted to an ISO-8601 duration.
     * Skipped when no poll sources are configured (otherwise the migrated
     * {@code *.interval} would never be read).
     */
    private void migrateArtifactIndexInterval(ConfigurableEnvironment environment, Map<String, Object> remapped,
                                              Set<String> existingRelaxed, Set<String> remappedRelaxed) {
        String relaxedLegacyKey = toRelaxed("moderne.agent.artifactIndexIntervalSeconds");
        String raw = null;
        // The value comes from the highest-priority source that names the key. A null value there
        // does not stop the search in lower sources.
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    if (toRelaxed(propertyName).equals(relaxedLegacyKey)) {
                        Object value = eps.getProperty(propertyName);
                        if (value != null) {
                            raw = value.toString();
                        }
                        break;
                    }
                }
            }
            if (raw != null) {
                break;
            }
        }
        if (raw == null || raw.isBlank()) {
            return;
        }
        long seconds;
        try {
            // Example: "300" becomes PT300S. Text such as "5m", or values beyond the long range,
            // are skipped with a warning.
            seconds = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            log.warn("Config migration: moderne.agent.artifactIndexIntervalSeconds value '%s' is not an integer; skipping".formatted(raw));
            return;
        }
        String duration = "PT" + seconds + "S";

        // Apply the value to the interval of every configured poll source. A migrated interval
        // is only meaningful if a poll source exists to read it. With no sources configured
        // there is nothing to migrate to, so drop it.
        Map<String, String> sourcePrefixes = new LinkedHashMap<>();
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    // Keying by relaxed prefix merges case and dash variants of one source,
                    // keeping the first spelling seen.
                    extractPollSourcePrefixCanonical(propertyName)
                            .ifPresent(prefix -> sourcePrefixes.putIfAbsent(toRelaxed(prefix), prefix));
                }
            }
        }
        // Migrated entries aren't in any PropertySource yet, so include poll sources that were
        // created earlier in this run.
        for (String remappedKey : remapped.keySet()) {
            extractPollSourcePrefixCanonical(remappedKey)
                    .ifPresent(prefix -> sourcePrefixes.putIfAbsent(toRelaxed(prefix), prefix));
        }
        // The value is dropped rather than kept, because with no poll source nothing would read
        // it.
        if (sourcePrefixes.isEmpty()) {
            log.debug("Config migration: moderne.agent.artifactIndexIntervalSeconds=%s dropped (no poll sources configured)".formatted(raw));
            return;
        }
        for (String prefix : sourcePrefixes.values()) {
            // Example: moderne.connector.organization.poll.maven[0] gets
            // moderne.connector.organization.poll.maven[0].interval = PT300S.
            String target = prefix + ".interval";
            String targetRelaxed = toRelaxed(target);
            // An interval the user already set for a source wins over the migrated one.
            if (!existingRelaxed.contains(targetRelaxed) && remappedRelaxed.add(targetRelaxed)) {
                remapped.put(target, duration);
                log.info("Config migration: moderne.agent.artifactIndexIntervalSeconds=%ds -> %s=%s".formatted(seconds, target, duration));
            }
        }
    }

    /**
     * Match a poll source property name (artifactory or maven) and return the key up to and
     * including its last {@code [...]}, which identifies the source, or empty.
     */
    private static Optional<String> extractPollSourcePrefixCanonical(String key) {
        String relaxed = toRelaxed(key);
        if (!relaxed.startsWith(POLL_ARTIFACTORY_PREFIX + "[") && !relaxed.startsWith(POLL_MAVEN_PREFIX + "[")) {
            return Optional.empty();
        }
        // The brackets are found in the original key. For example, ...poll.maven[0].url gives
        // ...poll.maven[0], and ...poll.artifactory[1].repos[2].name gives
        // ...poll.artifactory[1].repos[2].
        int open = key.lastIndexOf('[');
        if (open < 0) {
            return Optional.empty();
        }
        int close = key.indexOf(']', open);
        if (close < 0) {
            return Optional.empty();
        }
        String candidate = key.substring(0, close + 1);
        String candidateRelaxed = toRelaxed(candidate);
        // Re-check that the cut key still lies under a poller root.
        if (!candidateRelaxed.startsWith(POLL_ARTIFACTORY_PREFIX + "[")
                && !candidateRelaxed.startsWith(POLL_MAVEN_PREFIX + "[")) {
            return Optional.empty();
        }
        return Optional.of(candidate);
    }

    /**
     * Migrate deprecated {@code moderne.agent.s3[*]} entries to
     * {@code moderne.organization.sources.s3[*]}. Each legacy entry's {@code bucketUri}
     * becomes the CSV pointed at by `uri` ({@code <bucketUri>/repos-lock.csv}); the AWS
     * fields are copied verbatim. Indexing starts after the highest existing canonical S3 source
     * and grows if multiple agent.s3 entries exist.
     */
    private void migrateAgentS3Sources(ConfigurableEnvironment environment, Map<String, Object> remapped,
                                        Set<String> existingRelaxed, Set<String> remappedRelaxed) {
        // Group legacy fields by their agent.s3[i] index, keyed by the relaxed suffix (bucketuri, region, ...)
        Map<Integer, Map<String, Object>> legacy = new TreeMap<>();
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    String relaxed = toRelaxed(propertyName);
                    if (relaxed.startsWith(AGENT_S3_PREFIX + "[")) {
                        int close = relaxed.indexOf(']', AGENT_S3_PREFIX.length());
                        if (close < 0) {
                            continue;
                        }
                        int idx;
                        try {
                            // A non-numeric index skips the property.
                            idx = Integer.parseInt(relaxed.substring(AGENT_S3_PREFIX.length() + 1, close));
                        } catch (NumberFormatException ignored) {
                            continue;
                        }
                        // Field names are stored relaxed, so bucketUri and bucket-uri both land on
                        // bucketuri. The lookups below therefore use relaxed names.
                        String suffix = relaxed.substring(close + 1);
                        if (suffix.startsWith(".")) {
                            suffix = suffix.substring(1);
                        }
                        // putIfAbsent lets the highest-priority source win field by field, so one
                        // entry may combine fields from different sources.
                        legacy.computeIfAbsent(idx, i -> new LinkedHashMap<>())
                                .putIfAbsent(suffix, eps.getProperty(propertyName));
                    }
                }
            }
        }
        if (legacy.isEmpty()) {
            return;
        }

        int startIdx = nextCanonicalS3SourceIndex(environment, remapped);
        // The TreeMap walks legacy indices in ascending order, and gaps are closed. For example,
        // with canonical s3[0] and s3[1] present, agent.s3[0] and agent.s3[5] become s3[2] and
        // s3[3].
        for (Map.Entry<Integer, Map<String, Object>> entry : legacy.entrySet()) {
            Map<String, Object> fields = entry.getValue();
            Object bucketUri = fields.get("bucketuri");
            // A skipped entry does not consume a canonical index, because the index only advances
            // after a successful migration.
            if (bucketUri == null) {
                log.warn("Config migration: moderne.agent.s3[%d] has no bucketUri; skipping".formatted(entry.getKey()));
                continue;
            }
            String base = bucketUri.toString();
            String uri = base.endsWith("/") ? base + "repos-lock.csv" : base + "/repos-lock.csv";
            String prefix = "moderne.organization.sources.s3[" + startIdx + "]";
            putIfNew(remapped, existingRelaxed, remappedRelaxed, prefix + ".uri", uri);
            copyS3Field(fields, "region", prefix, "region", remapped, existingRelaxed, remappedRelaxed);
            copyS3Field(fields, "endpointurl", prefix, "endpoint-url", remapped, existingRelaxed, remappedRelaxed);
            copyS3Field(fields, "skipssl", prefix, "skip-ssl", remapped, existingRelaxed, remappedRelaxed);
            copyS3Field(fields, "accesskey", prefix, "access-key", remapped, existingRelaxed, remappedRelaxed);
            copyS3Field(fields, "secretkey", prefix, "secret-key", remapped, existingRelaxed, remappedRelaxed);
            copyS3Field(fields, "profile", prefix, "profile", remapped, existingRelaxed, remappedRelaxed);
            log.info("Config migration: moderne.agent.s3[%d] -> %s (uri=%s)".formatted(entry.getKey(), prefix, uri));
            startIdx++;
        }
    }

    private static void copyS3Field(Map<String, Object> legacyFields, String legacyRelaxedKey, String targetPrefix,
                                    String targetField, Map<String, Object> remapped,
                                    Set<String> existingRelaxed, Set<String> remappedRelaxed) {
        Object value = legacyFields.get(legacyRelaxedKey);
        if (value != null) {
            putIfNew(remapped, existingRelaxed, remappedRelaxed, targetPrefix + "." + targetField, value);
        }
    }

    /** Index to use for the first migrated canonical S3 source: one past the highest existing one. */
    private static int nextCanonicalS3SourceIndex(ConfigurableEnvironment environment, Map<String, Object> remapped) {
        // With no canonical S3 source present, the first migrated index is 0.
        int max = -1;
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    max = Math.max(max, canonicalS3SourceIndex(toRelaxed(propertyName)));
                }
            }
        }
        // Remapped keys count too, e.g. reader.sources.s3 entries that the prefix pass migrated
        // earlier in this run.
        for (String remappedKey : remapped.keySet()) {
            max = Math.max(max, canonicalS3SourceIndex(toRelaxed(remappedKey)));
        }
        return max + 1;
    }

    /** Return the index if {@code relaxedKey} addresses moderne.organization.sources.s3[i][...], else -1. */
    private static int canonicalS3SourceIndex(String relaxedKey) {
        if (!relaxedKey.startsWith(CANONICAL_S3_SOURCES_PREFIX + "[")) {
            return -1;
        }
        int close = relaxedKey.indexOf(']', CANONICAL_S3_SOURCES_PREFIX.length());
        if (close < 0) {
            return -1;
        }
        try {
            // Example: moderne.organization.sources.s3[3].uri gives 3. A non-numeric index gives
            // -1.
            return Integer.parseInt(relaxedKey.substring(CANONICAL_S3_SOURCES_PREFIX.length() + 1, close));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Migrate a value for its target key, currently only rewriting a trailing URI path of
     * {@code /rsocket} to {@code /connector} for {@code moderne.connector.api-gateway-rsocket-uri}.
     */
    private static Object migrateValue(String targetKey, Object value) {
        // Only String values are rewritten; any other value passes through unchanged.
        if ("moderne.connector.api-gateway-rsocket-uri".equals(targetKey) && value instanceof String uri) {
            return rewriteRsocketPath(uri);
        }
        return value;
    }

    private static String rewriteRsocketPath(String uri) {
        // Replace trailing /rsocket path with /connector on the raw string so we preserve
        // the exact encoding of the other components.
        if (uri.endsWith("/rsocket")) {
            return uri.substring(0, uri.length() - "/rsocket".length()) + "/connector";
        }
        return uri;
    }

    /**
     * Inspect the assembled environment for the canonical rsocket URI; if its
     * path is the deprecated {@code /rsocket} and we haven't already migrated
     * a new value, add the URI rewritten to the {@code /connector} path.
     */
    private void migrateRsocketUri(ConfigurableEnvironment environment, Map<String, Object> remapped) {
        // A value from the direct mapping was already rewritten by migrateValue.
        if (remapped.containsKey("moderne.connector.api-gateway-rsocket-uri")) {
            return;
        }
        // This reads the resolved value from the highest-priority source. The put ignores the
        // existing-key check, because its purpose is to override the canonical value through the
        // first-priority source.
        String value = environment.getProperty("moderne.connector.api-gateway-rsocket-uri");
        if (value != null && value.endsWith("/rsocket")) {
            String rewritten = rewriteRsocketPath(value);
            remapped.put("moderne.connector.api-gateway-rsocket-uri", rewritten);
            log.info("Config migration: rewrote api-gateway-rsocket-uri path /rsocket -> /connector");
        }
    }

    private static void putIfNew(Map<String, Object> remapped, Set<String> existingRelaxed,
                                  Set<String> remappedRelaxed, String key, Object value) {
        String relaxed = toRelaxed(key);
        if (!existingRelaxed.contains(relaxed) && remappedRelaxed.add(relaxed)) {
            remapped.put(key, value);
        }
    }

    /**
     * Fail fast if any removed global-poller config is present.
     */
    private void failFastOnRemovedGlobalPoll(ConfigurableEnvironment environment) {
        // These were global pollers
        List<String> relaxedRoots = List.of(
                toRelaxed("moderne.connector.organization.poll"),
                toRelaxed("moderne.agent.artifactory"),
                toRelaxed("moderne.agent.maven")
        );
        List<String> offending = new ArrayList<>();
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    String relaxed = toRelaxed(propertyName);
                    for (String root : relaxedRoots) {
                        // The dot or bracket boundary limits matches to properties under these
                        // roots, e.g. moderne.agent.maven[0].url. All offenders are collected
                        // before throwing, so the message lists every one.
                        if (relaxed.startsWith(root + ".") || relaxed.startsWith(root + "[")) {
                            offending.add(propertyName);
                            break;
                        }
                    }
                }
            }
        }
        if (!offending.isEmpty()) {
            throw new IllegalStateException(
                    "Pollers must be configured per source. Move each artifactory/maven entry "
                    + "under the source it polls, at moderne.organization.sources.{http,s3,file}[*].poll. "
                    + "Offending properties: " + offending);
        }
    }

    /**
     * Log warnings for properties that are no longer supported and for
     * moderne.agent.* properties that are still using the deprecated format.
     * Uses relaxed binding to catch sub-properties with different case/dash variants.
     */
    private void logDeprecations(ConfigurableEnvironment environment) {
        for (PropertySource<?> ps : environment.getPropertySources()) {
            if (ps instanceof EnumerablePropertySource<?> eps) {
                for (String propertyName : eps.getPropertyNames()) {
                    String relaxed = toRelaxed(propertyName);

                    // Deprecated properties with no usable replacement.
                    String deadReason = DEAD_PROPERTIES_RELAXED.get(relaxed);
                    // Dead keys get only this specific warning, not the generic one below.
                    if (deadReason != null) {
                        log.warn("DEPRECATED property '%s' is no longer supported (%s); remove it from your configuration."
                                .formatted(propertyName, deadReason));
                        continue;
                    }

                    // Any other property still in the deprecated moderne.agent.* namespace
                    if (relaxed.startsWith(toRelaxed("moderne.agent."))) {
                        log.warn("DEPRECATED property '%s': migrate to canonical format. Run with write-migrated-config=true to generate moderne.yml.".formatted(propertyName));
                    }
                }
            }
        }
    }
}
