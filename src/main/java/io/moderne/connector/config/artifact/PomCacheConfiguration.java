package io.moderne.connector.config.artifact;

import io.moderne.connector.config.ConfigSecret;

import java.time.Duration;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The cache of POMs and Maven metadata served to recipe workers
 * ({@code moderne.connector.recipe.pom-cache.*}). No type means no cache.
 */
@Data
public class PomCacheConfiguration {
    private @Nullable Type type;
    private @Nullable Duration pomTtl;
    private @Nullable Duration metadataTtl;
    private Redis redis = new Redis();

    public enum Type {
        IN_MEMORY,
        REDIS
    }

    /**
     * The Redis server used when the type is {@link Type#REDIS}.
     */
    @Data
    public static class Redis {
        private String host = "localhost";
        private int port = 6379;
        private @Nullable String username;
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String password;
        private int database;
        private boolean ssl;
        private @Nullable Duration timeout;
    }
}
