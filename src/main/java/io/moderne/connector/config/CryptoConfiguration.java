/*
 * Lombok data holder for a nullable symmetric key, checked by a validation annotation and left out
 * of the generated toString.
 */
package io.moderne.connector.config;

import io.moderne.connector.validators.symmetricKey.ValidSymmetricKey;

import lombok.Data;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
public class CryptoConfiguration {
    @ValidSymmetricKey
    @ConfigSecret(retainForServices = true)
    @ToString.Exclude
    private @Nullable String symmetricKey;
}
