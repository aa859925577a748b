package io.moderne.connector.httptools;

import io.moderne.connector.config.ConfigSecret;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Any HTTP tool with basic or bearer credentials: an entry of {@code moderne.connector.http-tool}, and
 * the base of the other tools that take the same credentials.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GenericHttpToolConfiguration extends HttpToolSettings
        implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    private @Nullable String username;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String password;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String bearerToken;
}
