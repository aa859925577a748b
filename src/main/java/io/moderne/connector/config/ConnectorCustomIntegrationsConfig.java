package io.moderne.connector.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Custom integration settings forwarded to the gateway; none are bound yet.
 */
@ConfigurationProperties(prefix = "moderne.custom-integrations")
public class ConnectorCustomIntegrationsConfig {
}
