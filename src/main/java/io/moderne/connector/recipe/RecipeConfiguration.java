package io.moderne.connector.recipe;

import io.moderne.connector.config.artifact.PomCacheConfiguration;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * Recipe run support ({@code moderne.connector.recipe.*}).
 */
@Data
public class RecipeConfiguration {
    /**
     * Caching of POMs and metadata proxied for recipe workers; no caching when unset.
     */
    private @Nullable PomCacheConfiguration pomCache;
}
