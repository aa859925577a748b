/*
 * Binds moderne.recipe.marketplace to a nested repositories object that holds PyPI and npm lists.
 */
package io.moderne.connector.config;

import io.moderne.connector.packagemanagement.npm.NpmConfiguration;
import io.moderne.connector.packagemanagement.pip.PypiConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The package repositories recipes are installed from.
 */
@ConfigurationProperties(prefix = "moderne.recipe.marketplace")
@Data
public class ConnectorRecipeMarketplaceConfig {
    /**
     * Non-null by default, so ConnectorConfig.allHttpTools reads both lists without null checks
     * and adds them as tools, PyPI first.
     */
    private Repositories repositories = new Repositories();

    @Data
    public static class Repositories {
        private List<PypiConfiguration> pypi = new ArrayList<>();
        private List<NpmConfiguration> npm = new ArrayList<>();
    }
}
