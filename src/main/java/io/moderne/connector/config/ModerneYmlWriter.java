/*
 * Once the application is ready, and only if ConnectorProperties allows it, this writer copies the
 * bound ConnectorConfig into a nested map and dumps it as YAML under a single "moderne" key to the
 * configured path. buildConfig walks the connector, organization sources, recipe marketplace, SCM
 * and moddy sections in that order. It adds a key only when a value is non-null or a list is
 * non-empty, so unset sections are left out. If nothing is set, no file is written. LinkedHashMap
 * is used throughout so the YAML keys come out in the order they were added, and an IOException
 * during the write is logged rather than thrown.
 */
package io.moderne.connector.config;

import io.moderne.connector.config.scm.AzureDevOpsConfiguration;
import io.moderne.connector.config.scm.BitbucketCloudConfiguration;
import io.moderne.connector.config.scm.BitbucketConfiguration;
import io.moderne.connector.config.scm.GitLabConfiguration;
import io.moderne.connector.config.scm.GithubConfiguration;
import io.moderne.connector.packagemanagement.pip.PypiConfiguration;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Spring bean; Lombok's RequiredArgsConstructor builds a constructor over the two final fields, so
 * both are injected.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ModerneYmlWriter {
    /**
     * Bound configuration that supplies every value written; it is read only, never changed here.
     */
    private final ConnectorConfig connectorConfig;
    /**
     * Supplies the on/off switch and the output path.
     */
    private final ConnectorProperties connectorProperties;

    /**
     * ApplicationReadyEvent fires after the context has started, so connectorConfig is fully bound
     * by the time this runs.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void writeModerneYml() {
        // writeMigratedConfig defaults to true, so the file is written unless the property is set
        // to false.
        if (!connectorProperties.isWriteMigratedConfig()) {
            return;
        }

        try {
            Map<String, Object> moderne = buildConfig();
            // An empty map means no section had any value; returning here leaves any existing file
            // at the path untouched.
            if (moderne.isEmpty()) {
                return;
            }

            // Block flow style makes nested maps and lists come out as indented lines rather than
            // inline {...} or [...] forms.
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);
            options.setIndent(2);
            Yaml yaml = new Yaml(options);

            // Wrapping under "moderne" makes keys nest as moderne.connector.token and so on; for
            // example, a token abc becomes "moderne:", then "  connector:", then "    token: abc".
            Map<String, Object> root = new java.util.LinkedHashMap<>();
            root.put("moderne", moderne);

            // A relative value such as the default moderne.yml is resolved against the process
            // working directory.
            Path outputPath = Path.of(connectorProperties.getMigratedConfigPath());
            // FileWriter replaces any existing content, and try-with-resources closes the writer
            // even if the dump throws.
            try (FileWriter writer = new FileWriter(outputPath.toFile())) {
                // Written before the YAML body; the leading # makes YAML readers treat these lines
                // as comments.
                writer.write("# Moderne Connector - Configuration\n");
                writer.write("# Generated automatically from the active connector configuration.\n");
                writer.write("# Use this file with: --spring.config.additional-location=file:moderne.yml\n\n");
                yaml.dump(root, writer);
            }

            log.info("Wrote configuration to {}", outputPath.toAbsolutePath());
        } catch (IOException e) {
            // Only the message is logged, and the method then returns normally with no file or a
            // partly written one.
            log.warn("Could not write moderne.yml: {}", e.getMessage());
        }
    }

    /**
     * Builds the map section by section from connectorConfig; each section is attached to config
     * only if it ended up non-empty.
     */
    private Map<String, Object> buildConfig() {
        Map<String, Object> config = new java.util.LinkedHashMap<>();

        // Connector section
        ConnectorOnlyConfig local = connectorConfig.getConnector();
        // Fetched here but first used in the SCM section further down.
        ConnectorScmConfig scm = connectorConfig.getScm();
        Map<String, Object> connector = new java.util.LinkedHashMap<>();
        // putIfNotNull keeps unset properties out entirely, so the YAML never holds "key: null"
        // lines.
        putIfNotNull(connector, "token", local.getToken());
        putIfNotNull(connector, "api-gateway-rsocket-uri", local.getApiGatewayRsocketUri());
        putIfNotNull(connector, "nickname", local.getNickname());
        // Both null checks are needed because Map.of throws on a null value; the crypto block
        // appears only when a key is actually set.
        if (local.getCrypto() != null && local.getCrypto().getSymmetricKey() != null) {
            connector.put("crypto", Map.of("symmetric-key", local.getCrypto().getSymmetricKey()));
        }

        // Connector organization
        ConnectorOrganizationConfig connectorOrg = connectorConfig.getConnectorOrganization();
        Map<String, Object> connectorOrgYaml = new java.util.LinkedHashMap<>();
        // Written as the interval's toString form, so the YAML holds a plain string rather than a
        // serialized object.
        if (connectorOrg.getInterval() != null) {
            connectorOrgYaml.put("interval", connectorOrg.getInterval().toString());
        }
        // Organization settings nest inside the connector section, so an interval alone still
        // makes the connector section non-empty.
        if (!connectorOrgYaml.isEmpty()) {
            connector.put("organization", connectorOrgYaml);
        }

        // With no token, URI, nickname, crypto or interval, the connector key is left out
        // completely.
        if (!connector.isEmpty()) {
            config.put("connector", connector);
        }

        // Organization section
        OrganizationProperties org = connectorConfig.getOrganization();
        Map<String, Object> sources = new java.util.LinkedHashMap<>();
        // Each source type becomes a list under its own key, and only when at least one source of
        // that type is configured.
        if (!org.getSources().getHttp().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (OrganizationSources.HttpSource s : org.getSources().getHttp()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                // Objects.toString with a null default turns a null URI into null, which
                // putIfNotNull then skips; such a source still adds an empty map to the list.
                putIfNotNull(entry, "uri", java.util.Objects.toString(s.getUri(), null));
                list.add(entry);
            }
            sources.put("http", list);
        }
        if (!org.getSources().getS3().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (OrganizationSources.S3Source s : org.getSources().getS3()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                // S3 entries carry the URI, region and endpoint URL, each of which is left out
                // when null.
                putIfNotNull(entry, "uri", java.util.Objects.toString(s.getUri(), null));
                putIfNotNull(entry, "region", s.getRegion());
                putIfNotNull(entry, "endpoint-url", java.util.Objects.toString(s.getEndpointUrl(), null));
                list.add(entry);
            }
            sources.put("s3", list);
        }
        if (!org.getSources().getGcs().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (OrganizationSources.GcsSource s : org.getSources().getGcs()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                // GCS entries mirror S3 but carry a project instead of a region.
                putIfNotNull(entry, "uri", java.util.Objects.toString(s.getUri(), null));
                putIfNotNull(entry, "project", s.getProject());
                putIfNotNull(entry, "endpoint-url", java.util.Objects.toString(s.getEndpointUrl(), null));
                list.add(entry);
            }
            sources.put("gcs", list);
        }
        if (!org.getSources().getFile().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (OrganizationSources.FileSource s : org.getSources().getFile()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                // The file path is written as-is, without being converted to a string first.
                putIfNotNull(entry, "path", s.getPath());
                list.add(entry);
            }
            sources.put("file", list);
        }
        if (!sources.isEmpty()) {
            // Map.of is safe here because sources is known to be non-null and non-empty.
            config.put("organization", Map.of("sources", sources));
        }

        // Recipe section
        ConnectorRecipeMarketplaceConfig marketplace = connectorConfig.getRecipeMarketplace();
        Map<String, Object> marketplaceRepos = new java.util.LinkedHashMap<>();
        // Only PyPI repositories are written; each contributes just its URI.
        if (!marketplace.getRepositories().getPypi().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (PypiConfiguration pypi : marketplace.getRepositories().getPypi()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                putIfNotNull(entry, "uri", java.util.Objects.toString(pypi.getUri(), null));
                list.add(entry);
            }
            marketplaceRepos.put("pypi", list);
        }
        if (!marketplaceRepos.isEmpty()) {
            // Produces recipe.marketplace.repositories.pypi as four nested levels, and only when
            // at least one repository exists.
            config.put("recipe", Map.of("marketplace", Map.of("repositories", marketplaceRepos)));
        }

        // SCM section (typed)
        Map<String, Object> scmMap = new java.util.LinkedHashMap<>();

        // GitHub entries hold the URI, an oauth block when a client id or secret is set, and the
        // allowable organizations when that list is non-empty.
        if (!scm.getGithub().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (GithubConfiguration gh : scm.getGithub()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                putIfNotNull(entry, "uri", java.util.Objects.toString(gh.getUri(), null));
                if (gh.getOauth() != null) {
                    Map<String, Object> oauth = new java.util.LinkedHashMap<>();
                    putIfNotNull(oauth, "client-id", gh.getOauth().getClientId());
                    putIfNotNull(oauth, "client-secret", gh.getOauth().getClientSecret());
                    // An oauth object whose id and secret are both null adds no oauth key, rather
                    // than an empty map.
                    if (!oauth.isEmpty()) entry.put("oauth", oauth);
                }
                if (!gh.getAllowableOrganizations().isEmpty()) {
                    // The list object is put directly, and the dumper renders it as a YAML
                    // sequence.
                    entry.put("allowable-organizations", gh.getAllowableOrganizations());
                }
                list.add(entry);
            }
            scmMap.put("github", list);
        }

        // GitLab entries mirror GitHub but have no allowable organizations.
        if (!scm.getGitlab().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (GitLabConfiguration gl : scm.getGitlab()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                putIfNotNull(entry, "uri", java.util.Objects.toString(gl.getUri(), null));
                if (gl.getOauth() != null) {
                    Map<String, Object> oauth = new java.util.LinkedHashMap<>();
                    putIfNotNull(oauth, "client-id", gl.getOauth().getClientId());
                    putIfNotNull(oauth, "client-secret", gl.getOauth().getClientSecret());
                    if (!oauth.isEmpty()) entry.put("oauth", oauth);
                }
                list.add(entry);
            }
            scmMap.put("gitlab", list);
        }

        // Bitbucket Data Center entries carry only the URI.
        if (!scm.getBitbucketDatacenter().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (BitbucketConfiguration bb : scm.getBitbucketDatacenter()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                putIfNotNull(entry, "uri", java.util.Objects.toString(bb.getUri(), null));
                list.add(entry);
            }
            scmMap.put("bitbucket-datacenter", list);
        }

        // Bitbucket Cloud is a single nullable object, not a list; it is wrapped in a one-element
        // list so its YAML has the same shape as the other providers.
        if (scm.getBitbucketCloud() != null) {
            BitbucketCloudConfiguration bbc = scm.getBitbucketCloud();
            Map<String, Object> entry = new java.util.LinkedHashMap<>();
            putIfNotNull(entry, "uri", java.util.Objects.toString(bbc.getUri(), null));
            if (bbc.getOauth() != null) {
                Map<String, Object> oauth = new java.util.LinkedHashMap<>();
                // Bitbucket Cloud oauth uses key and secret rather than client-id and
                // client-secret.
                putIfNotNull(oauth, "key", bbc.getOauth().getKey());
                putIfNotNull(oauth, "secret", bbc.getOauth().getSecret());
                if (!oauth.isEmpty()) entry.put("oauth", oauth);
            }
            scmMap.put("bitbucket-cloud", List.of(entry));
        }

        // Azure DevOps oauth adds tenant-id to the client id and secret.
        if (!scm.getAzureDevops().isEmpty()) {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (AzureDevOpsConfiguration ado : scm.getAzureDevops()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                putIfNotNull(entry, "uri", java.util.Objects.toString(ado.getUri(), null));
                if (ado.getOauth() != null) {
                    Map<String, Object> oauth = new java.util.LinkedHashMap<>();
                    putIfNotNull(oauth, "client-id", ado.getOauth().getClientId());
                    putIfNotNull(oauth, "client-secret", ado.getOauth().getClientSecret());
                    putIfNotNull(oauth, "tenant-id", ado.getOauth().getTenantId());
                    if (!oauth.isEmpty()) entry.put("oauth", oauth);
                }
                list.add(entry);
            }
            scmMap.put("azure-devops", list);
        }

        // Providers are added in the order github, gitlab, bitbucket-datacenter, bitbucket-cloud,
        // azure-devops, and the scm key appears only when at least one is present.
        if (!scmMap.isEmpty()) {
            config.put("scm", scmMap);
        }

        // Moddy section
        ConnectorModdyConfig moddyConfig = connectorConfig.getModdy();
        Map<String, Object> moddy = new java.util.LinkedHashMap<>();
        // Only one AI provider is written: the first of openai, anthropic, gemini, mistral that
        // has an API key; with both OpenAI and Anthropic keys set, only openai appears, and a
        // provider with a model but no key is skipped.
        if (moddyConfig.getOpenai() != null && moddyConfig.getOpenai().getApiKey() != null) {
            Map<String, Object> openai = new java.util.LinkedHashMap<>();
            putIfNotNull(openai, "api-key", moddyConfig.getOpenai().getApiKey());
            putIfNotNull(openai, "model", moddyConfig.getOpenai().getModel());
            // A null URI becomes null here and is dropped, leaving only the key and any model.
            putIfNotNull(openai, "uri", java.util.Objects.toString(moddyConfig.getOpenai().getUri(), null));
            moddy.put("openai", openai);
        } else if (moddyConfig.getAnthropic() != null && moddyConfig.getAnthropic().getApiKey() != null) {
            Map<String, Object> anthropic = new java.util.LinkedHashMap<>();
            putIfNotNull(anthropic, "api-key", moddyConfig.getAnthropic().getApiKey());
            putIfNotNull(anthropic, "model", moddyConfig.getAnthropic().getModel());
            putIfNotNull(anthropic, "uri", java.util.Objects.toString(moddyConfig.getAnthropic().getUri(), null));
            moddy.put("anthropic", anthropic);
        } else if (moddyConfig.getGemini() != null && moddyConfig.getGemini().getApiKey() != null) {
            Map<String, Object> gemini = new java.util.LinkedHashMap<>();
            putIfNotNull(gemini, "api-key", moddyConfig.getGemini().getApiKey());
            putIfNotNull(gemini, "model", moddyConfig.getGemini().getModel());
            putIfNotNull(gemini, "uri", java.util.Objects.toString(moddyConfig.getGemini().getUri(), null));
            moddy.put("gemini", gemini);
        } else if (moddyConfig.getMistral() != null && moddyConfig.getMistral().getApiKey() != null) {
            Map<String, Object> mistral = new java.util.LinkedHashMap<>();
            putIfNotNull(mistral, "api-key", moddyConfig.getMistral().getApiKey());
            putIfNotNull(mistral, "model", moddyConfig.getMistral().getModel());
            putIfNotNull(mistral, "uri", java.util.Objects.toString(moddyConfig.getMistral().getUri(), null));
            moddy.put("mistral", mistral);
        }
        // Moddy is left out when no provider has an API key.
        if (!moddy.isEmpty()) {
            config.put("moddy", moddy);
        }

        // May be empty, which the caller uses as the signal to skip writing.
        return config;
    }

    /**
     * Shared helper that leaves the map unchanged for null values, so absent settings disappear
     * rather than appearing as nulls.
     */
    private static void putIfNotNull(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
