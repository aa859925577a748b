/*
 * Adds optional basic credentials for a Maven repository to the shared HTTP tool settings.
 */
package io.moderne.connector.config.artifact;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A Maven repository reached with optional basic credentials.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MavenConfiguration extends HttpToolSettings implements BasicAuthHttpToolConfiguration {
    private @Nullable String username;
    /**
     * retainForServices stays false, so both the logging and transmission mappers write this as
     * ******.
     */
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String password;
}
