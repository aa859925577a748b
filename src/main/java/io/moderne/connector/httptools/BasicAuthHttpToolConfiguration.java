package io.moderne.connector.httptools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * A tool that authenticates with a username and password. Credentials count only when both are
 * non-blank.
 */
public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    default boolean hasBasicAuthCredentials() {
        return getUsername() != null && !getUsername().isBlank() &&
               getPassword() != null && !getPassword().isBlank();
    }

    /**
     * The whole Authorization header value, "Basic " and the encoded credentials.
     */
    default String createEncodedBasicAuthHeader() {
        return "Basic " + Base64.getEncoder().encodeToString(
                (getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
    }
}
