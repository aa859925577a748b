/*
 * Binds moderne.moddy to one flag and up to four optional provider blocks. Each provider class
 * inherits everything from an abstract base, which adds a key and a model name to the common tool
 * settings. A provider that is set therefore counts as an HTTP tool in
 * ConnectorConfig.allHttpTools.
 */
package io.moderne.connector.config;

import io.moderne.connector.httptools.HttpToolSettings;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The LLM providers Moddy may use through the connector. Each provider's {@code uri} is its API
 * base URL.
 */
@ConfigurationProperties(prefix = "moderne.moddy")
@Data
public class ConnectorModdyConfig {
    private boolean adminOnly;
    /**
     * Null when the provider is not configured, and allHttpTools skips it then. The same holds for
     * the three providers below.
     */
    private @Nullable ConnectorModdyOpenAiConfig openai;
    private @Nullable ConnectorModdyAnthropicConfig anthropic;
    private @Nullable ConnectorModdyGeminiConfig gemini;
    private @Nullable ConnectorModdyMistralConfig mistral;

    /**
     * What every provider binds besides the common tool settings.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public abstract static class ProviderConfig extends HttpToolSettings {
        /**
         * Marked secret without retainForServices, so both the logging mapper and the transmission
         * mapper write it as the redaction marker.
         */
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String apiKey;
        private @Nullable String model;
    }

    /**
     * Empty subclasses give each provider its own type while all four bind the same properties.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class ConnectorModdyOpenAiConfig extends ProviderConfig {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class ConnectorModdyAnthropicConfig extends ProviderConfig {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class ConnectorModdyGeminiConfig extends ProviderConfig {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class ConnectorModdyMistralConfig extends ProviderConfig {
    }
}
