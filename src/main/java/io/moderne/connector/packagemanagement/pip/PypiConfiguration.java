package io.moderne.connector.packagemanagement.pip;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A Python package index ({@code moderne.recipe.marketplace.repositories.pypi[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PypiConfiguration extends HttpToolSettings
        implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    private @Nullable String username;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String password;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String bearerToken;
}
