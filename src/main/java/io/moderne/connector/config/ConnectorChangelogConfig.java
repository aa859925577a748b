package io.moderne.connector.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Changelog settings forwarded to the gateway; none are bound yet.
 */
@ConfigurationProperties(prefix = "moderne.changelog")
public class ConnectorChangelogConfig {
}
