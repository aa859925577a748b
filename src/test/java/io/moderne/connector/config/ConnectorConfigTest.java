/*
 * Checks that ConnectorConfig.findTool picks the configured tool whose host, port and path prefix
 * match a URL, whatever the URL's scheme. The candidates are generic HTTP tools, SCM servers and
 * S3 sources. It also checks the order in which allHttpTools lists them.
 */
package io.moderne.connector.config;

import io.moderne.connector.config.scm.GitLabConfiguration;
import io.moderne.connector.httptools.GenericHttpToolConfiguration;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ConnectorConfigTest {

    @Test
    void findToolMatchesHostPortAndPathPrefixWhateverTheScheme() {
        GenericHttpToolConfiguration root = tool("http://tools.example");
        GenericHttpToolConfiguration nested = tool("http://tools.example/artifactory");
        GenericHttpToolConfiguration otherPort = tool("http://tools.example:8080/other");
        GitLabConfiguration gitlab = new GitLabConfiguration();
        gitlab.setUri(URI.create("https://gitlab.example"));
        OrganizationSources.S3Source s3 = new OrganizationSources.S3Source();
        s3.setUri(URI.create("s3://bucket/repos.csv"));

        ConnectorConfig config = new ConnectorConfig();
        config.getConnector().setHttpTool(List.of(root, nested, otherPort));
        config.getScm().getGitlab().add(gitlab);
        config.getOrganization().getSources().getS3().add(s3);

        // The https URL matches an http tool, and of the root and /artifactory tools, both of
        // which match, the longer prefix /artifactory is chosen.
        assertThat(config.findTool("https://tools.example/artifactory/libs/a.jar")).isSameAs(nested);
        // "/artifactoryx" is not under "/artifactory", so the path match goes by whole segments
        // and falls back to the root tool.
        assertThat(config.findTool("http://tools.example/artifactoryx/a.jar")).isSameAs(root);
        assertThat(config.findTool("http://tools.example:8080/other/x")).isSameAs(otherPort);
        // Port 9090 matches neither the 8080 tool nor the root tool, which has no explicit port,
        // so no tool is found.
        assertThat(config.findTool("http://tools.example:9090/other/x")).isNull();
        // The GitLab server is configured with https but still matches this http URL.
        assertThat(config.findTool("http://gitlab.example/api/v4/projects")).isSameAs(gitlab);
        assertThat(config.findTool(URI.create("s3://bucket/repos.csv"))).isSameAs(s3);
        assertThat(config.findTool("http://unknown.example/")).isNull();
        // A string that is not a URL gives null rather than an exception.
        assertThat(config.findTool("not a url")).isNull();
        // Generic HTTP tools come first in their list order, then SCM servers, then organization
        // sources.
        assertThat(config.allHttpTools()).containsExactly(root, nested, otherPort, gitlab, s3);
    }

    private static GenericHttpToolConfiguration tool(String uri) {
        GenericHttpToolConfiguration tool = new GenericHttpToolConfiguration();
        tool.setUri(URI.create(uri));
        return tool;
    }
}
