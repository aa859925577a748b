package io.moderne.connector.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a secret configuration value. It is redacted wherever the configuration is written out;
 * {@code retainForServices} keeps it in what is sent to the gateway.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ConfigSecret {
    boolean retainForServices() default false;
}
