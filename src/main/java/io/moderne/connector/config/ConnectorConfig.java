package io.moderne.connector.config;

import io.moderne.connector.config.ui.ConnectorUiConfig;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * The whole connector configuration in one object: served at {@code GET /configuration} and sent
 * to the gateway when connecting. It also resolves request URLs to the configured tool.
 */
@Data
public class ConnectorConfig {
    private @Nullable String version;
    private ConnectorOnlyConfig connector = new ConnectorOnlyConfig();
    private ConnectorScmConfig scm = new ConnectorScmConfig();
    private ConnectorRecipeMarketplaceConfig recipeMarketplace = new ConnectorRecipeMarketplaceConfig();
    private ConnectorRecipeWorkerMavenConfig recipeWorkerMaven = new ConnectorRecipeWorkerMavenConfig();
    private OrganizationProperties organization = new OrganizationProperties();
    private ConnectorOrganizationConfig connectorOrganization = new ConnectorOrganizationConfig();
    private ConnectorAuthorizationConfig authorization = new ConnectorAuthorizationConfig();
    private ConnectorUiConfig ui = new ConnectorUiConfig();
    private ConnectorModdyConfig moddy = new ConnectorModdyConfig();
    private ConnectorChangelogConfig changelog = new ConnectorChangelogConfig();
    private ConnectorCustomIntegrationsConfig customIntegrations = new ConnectorCustomIntegrationsConfig();

    /**
     * Every configured tool, in this order: generic HTTP tools (including the generated Azure
     * DevOps login tools), SCM servers, recipe marketplace and recipe worker Maven repositories,
     * HTTP and S3 organization sources, every source's Artifactory and Maven polls, and the LLM
     * providers that are set.
     */
    public List<HttpToolConfiguration> allHttpTools() {
        List<HttpToolConfiguration> tools = new ArrayList<>(connector.getHttpTool());
        tools.addAll(scm.getGithub());
        tools.addAll(scm.getGitlab());
        tools.addAll(scm.getBitbucketDatacenter());
        if (scm.getBitbucketCloud() != null) {
            tools.add(scm.getBitbucketCloud());
        }
        tools.addAll(scm.getAzureDevops());
        tools.addAll(recipeMarketplace.getRepositories().getPypi());
        tools.addAll(recipeMarketplace.getRepositories().getNpm());
        tools.addAll(recipeWorkerMaven.getRepositories());
        OrganizationSources sources = organization.getSources();
        tools.addAll(sources.getHttp());
        tools.addAll(sources.getS3());
        tools.addAll(sources.allArtifactoryPolls());
        tools.addAll(sources.allMavenPolls());
        Stream.of(moddy.getOpenai(), moddy.getAnthropic(), moddy.getGemini(), moddy.getMistral())
                .filter(Objects::nonNull)
                .forEach(tools::add);
        return tools;
    }

    /**
     * Like {@link #findTool(URI)}; a malformed URL belongs to no tool.
     */
    public @Nullable HttpToolConfiguration findTool(String url) {
        try {
            return findTool(new URI(url));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The tool whose URI has the same host (for {@code s3:} the bucket) and port as the URL, and
     * whose path is a whole-segment prefix of the URL's path. The scheme is ignored, as the request
     * scheme is rewritten to the tool's: ports match when both are equal as written (both
     * omitted, say) or equal after defaulting from the scheme (80 for http/ws, 443 for https/wss).
     * The longest tool path wins, then a tool whose defaulted port also matches, then the first
     * tool in {@link #allHttpTools()} order. Null when no tool matches.
     */
    public @Nullable HttpToolConfiguration findTool(URI url) {
        String host = host(url);
        if (host == null) {
            return null;
        }
        String path = trimmedPath(url);
        HttpToolConfiguration best = null;
        int bestScore = -1;
        for (HttpToolConfiguration tool : allHttpTools()) {
            URI toolUri = tool.getUri();
            if (toolUri == null || !host.equalsIgnoreCase(host(toolUri))) {
                continue;
            }
            boolean samePort = port(url) == port(toolUri);
            String toolPath = trimmedPath(toolUri);
            boolean prefix = toolPath.isEmpty() || path.equals(toolPath) || path.startsWith(toolPath + "/");
            int score = 2 * toolPath.length() + (samePort ? 1 : 0);
            if (prefix && (samePort || url.getPort() == toolUri.getPort()) && score > bestScore) {
                best = tool;
                bestScore = score;
            }
        }
        return best;
    }

    private static @Nullable String host(URI uri) {
        // A bucket name that is not a valid host name (e.g. with '_') is only the authority.
        return uri.getHost() != null ? uri.getHost() : uri.getRawAuthority();
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1 || uri.getScheme() == null) {
            return uri.getPort();
        }
        return switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
            case "http", "ws" -> 80;
            case "https", "wss" -> 443;
            default -> -1;
        };
    }

    /**
     * The raw path without trailing slashes; empty for the root.
     */
    private static String trimmedPath(URI uri) {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }
}
