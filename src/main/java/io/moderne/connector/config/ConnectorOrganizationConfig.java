package io.moderne.connector.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * How the connector synchronizes organization sources with the gateway.
 */
@ConfigurationProperties(prefix = "moderne.connector.organization")
@Data
public class ConnectorOrganizationConfig {
    /**
     * Time between two synchronization cycles of a source.
     */
    private Duration interval = Duration.ofMinutes(5);

    /**
     * Time between two heartbeats sent to the gateway.
     */
    private Duration heartbeatInterval = Duration.ofSeconds(30);

    /**
     * Enrichment rows sent to the gateway in one batch.
     */
    private int enrichBatchSize = 100;

    /**
     * LST downloads running at once; must be positive.
     */
    private int downloadParallelism = 4;
}
