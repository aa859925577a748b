package io.moderne.connector.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connector-wide properties.
 */
@ConfigurationProperties(prefix = "moderne.connector")
@Data
public class ConnectorProperties {
    /**
     * Whether to write the migrated configuration to moderne.yml on startup.
     */
    boolean writeMigratedConfig = true;

    /**
     * Path where moderne.yml is written.
     */
    String migratedConfigPath = "moderne.yml";
}
