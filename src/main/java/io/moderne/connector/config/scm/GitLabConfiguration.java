package io.moderne.connector.config.scm;

import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A GitLab server ({@code moderne.scm.gitlab[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GitLabConfiguration extends HttpToolSettings {
    /**
     * Needed for OAuth token requests through the connector.
     */
    private @Nullable GitLabOauthConfiguration oauth;
}
