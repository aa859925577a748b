package io.moderne.connector.config.scm;

import io.moderne.connector.config.ConfigSecret;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The OAuth app credentials the connector adds to GitHub access token requests.
 */
@Data
public class GithubOauthConfiguration {
    private @Nullable String clientId;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String clientSecret;
}
