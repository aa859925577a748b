package io.moderne.connector.config.scm;

import io.moderne.connector.config.ConfigSecret;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The OAuth application credentials the connector adds to GitLab token requests.
 */
@Data
public class GitLabOauthConfiguration {
    private @Nullable String clientId;
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String clientSecret;
}
