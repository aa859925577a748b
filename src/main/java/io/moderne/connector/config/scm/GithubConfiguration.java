package io.moderne.connector.config.scm;

import io.moderne.connector.httptools.HttpToolSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * A GitHub or GitHub Enterprise server ({@code moderne.scm.github[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GithubConfiguration extends HttpToolSettings {
    /**
     * Needed for OAuth access token requests through the connector.
     */
    private @Nullable GithubOauthConfiguration oauth;

    /**
     * Organizations users may work with; empty means no restriction.
     */
    private List<String> allowableOrganizations = new ArrayList<>();
}
