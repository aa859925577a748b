/*
 * Binds moderne.scm to one list of servers per kind: four lists default to empty, and Bitbucket
 * Cloud is a single nullable entry.
 */
package io.moderne.connector.config;

import io.moderne.connector.config.scm.AzureDevOpsConfiguration;
import io.moderne.connector.config.scm.BitbucketCloudConfiguration;
import io.moderne.connector.config.scm.BitbucketConfiguration;
import io.moderne.connector.config.scm.GitLabConfiguration;
import io.moderne.connector.config.scm.GithubConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The source code management servers the connector reaches. Bitbucket Cloud is a single server.
 */
@ConfigurationProperties(prefix = "moderne.scm")
@Data
public class ConnectorScmConfig {
    /**
     * allHttpTools adds these lists in field order. findTool uses that order only to break ties
     * that path length and port cannot settle.
     */
    private List<GithubConfiguration> github = new ArrayList<>();
    private List<GitLabConfiguration> gitlab = new ArrayList<>();
    private List<BitbucketConfiguration> bitbucketDatacenter = new ArrayList<>();
    /**
     * Null when unset; allHttpTools adds it only when present, after the Bitbucket Data Center
     * servers and before Azure DevOps.
     */
    private @Nullable BitbucketCloudConfiguration bitbucketCloud;
    private List<AzureDevOpsConfiguration> azureDevops = new ArrayList<>();
}
