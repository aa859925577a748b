package io.moderne.connector.packagemanagement.npm;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An npm registry ({@code moderne.recipe.marketplace.repositories.npm[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class NpmConfiguration extends HttpToolSettings
        implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    private @Nullable String username;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String password;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String bearerToken;
}
