package io.moderne.connector.httptools;

import org.jspecify.annotations.Nullable;

/**
 * A tool that authenticates with a static bearer token.
 */
public interface BearerAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getBearerToken();

    default boolean hasBearerAuthToken() {
        return getBearerToken() != null && !getBearerToken().isBlank();
    }

    /**
     * The whole Authorization header value, "Bearer " and the token.
     */
    default String createBearerAuthHeader() {
        return "Bearer " + getBearerToken();
    }
}
