package io.moderne.connector.config.scm;

import io.moderne.connector.config.ConfigSecret;
import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An Azure DevOps organization ({@code moderne.scm.azure-devops[*]}). Each distinct OAuth tenant
 * also gets a generated Microsoft login tool.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AzureDevOpsConfiguration extends HttpToolSettings {
    private @Nullable Oauth oauth;

    @Data
    public static class Oauth {
        private @Nullable String tenantId;
        private @Nullable String clientId;
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String clientSecret;
    }
}
