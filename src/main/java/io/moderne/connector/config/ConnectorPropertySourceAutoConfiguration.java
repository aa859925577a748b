package io.moderne.connector.config;

import org.springframework.boot.autoconfigure.AutoConfiguration;

/**
 * The connector's property-source auto-configuration. The connector application excludes it
 * (see {@code Application}); its property migration runs as an EnvironmentPostProcessor instead.
 */
@AutoConfiguration
public class ConnectorPropertySourceAutoConfiguration {
    // Intentionally empty: excluded by Application, so nothing here would ever be registered.
}
