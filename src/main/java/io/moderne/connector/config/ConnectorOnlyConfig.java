package io.moderne.connector.config;

import io.moderne.connector.httptools.GenericHttpToolConfiguration;
import io.moderne.connector.recipe.RecipeConfiguration;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * The connector's own settings: its gateway connection, identity, key and generic HTTP tools.
 * {@code moderne.connector.organization} belongs to {@link ConnectorOrganizationConfig}.
 */
@ConfigurationProperties(prefix = "moderne.connector")
@Validated
@Data
public class ConnectorOnlyConfig {
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String token;

    /**
     * May carry the connector's credentials as user info, so it is treated as a secret too.
     */
    @ConfigSecret
    @ToString.Exclude
    private @Nullable String apiGatewayRsocketUri;

    private @Nullable String nickname;

    /**
     * Explicit connector id. When unset, {@link #getId()} derives one.
     */
    private @Nullable String id;

    private @Nullable ApiGatewayConfig apiGateway;

    @Valid
    private @Nullable CryptoConfig crypto;

    /**
     * Generic HTTP tools ({@code moderne.connector.http-tool[*]}), plus the generated Azure DevOps
     * login tools once the connector configuration is assembled.
     */
    private List<GenericHttpToolConfiguration> httpTool = new ArrayList<>();

    private @Nullable RecipeConfiguration recipe;

    /**
     * The configured {@code moderne.connector.id}, or else a name-based UUID of the nickname and
     * the gateway URI without its user info, so it stays the same across restarts of one
     * installation.
     */
    public String getId() {
        if (id != null && !id.isBlank()) {
            return id;
        }
        String gateway = apiGatewayRsocketUri == null ? "" : apiGatewayRsocketUri.replaceFirst("//[^/@]*@", "//");
        return UUID.nameUUIDFromBytes((nickname + "\n" + gateway).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The symmetric key that encrypts LSTs and organization data; validated when bound.
     */
    public static class CryptoConfig extends CryptoConfiguration {
    }
}
