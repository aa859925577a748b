package io.moderne.connector.config.ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings the gateway passes on to the Moderne UI.
 */
@ConfigurationProperties(prefix = "moderne.ui")
@Data
public class ConnectorUiConfig {
    /**
     * Text shown to users in place of the default CLI download instructions.
     */
    private @Nullable String cliDownloadInstructions;

    private List<Link> links = new ArrayList<>();

    @Data
    public static class Link {
        private @Nullable String name;
        private @Nullable URI uri;
    }
}
