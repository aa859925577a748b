/*
 * Binds the moderne.authorization properties to a mutable list of tokens.
 */
package io.moderne.connector.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Access tokens accepted in place of user sign-in.
 */
@ConfigurationProperties(prefix = "moderne.authorization")
@Data
public class ConnectorAuthorizationConfig {
    /**
     * The list starts empty, never null. Both mappers redact it element by element, and it is left
     * out of toString.
     */
    @ConfigSecret
    @ToString.Exclude
    private List<String> accessTokens = new ArrayList<>();
}
