package io.moderne.connector.config;

import java.nio.file.Path;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration for local storage used by the connector.
 */
@ConfigurationProperties(prefix = "moderne.storage")
@Data
public class StorageProperties {
    /**
     * Directory for files that should persist between connector invocations.
     */
    Path permanentDir = Path.of("./working-set/permanent");

    /**
     * Resolved against the current working directory on every call. The relative default therefore
     * depends on where the process was started.
     */
    public Path getPermanentDir() {
        return permanentDir.toAbsolutePath();
    }
}
