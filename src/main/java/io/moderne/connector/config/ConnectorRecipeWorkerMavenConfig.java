package io.moderne.connector.config;

import io.moderne.connector.config.artifact.MavenConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The Maven repositories recipe workers resolve dependencies from through the connector.
 */
@ConfigurationProperties(prefix = "moderne.recipe.worker.maven")
@Data
public class ConnectorRecipeWorkerMavenConfig {
    private List<MavenConfiguration> repositories = new ArrayList<>();
}
