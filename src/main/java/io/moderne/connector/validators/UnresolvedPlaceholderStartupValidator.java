/*
 * Fails application startup when any moderne property value still holds a placeholder that the
 * environment cannot resolve. Once all singletons exist, afterSingletonsInstantiated walks the
 * environment's property sources in order and checks each moderne property name once. For each, it
 * tries to resolve the raw string value. Each failure is recorded with the property name, where it
 * came from and the resolver's message. All failures are then reported together in one
 * IllegalStateException, sorted by property name.
 */
package io.moderne.connector.validators;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.context.properties.source.ConfigurationProperty;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.context.properties.source.IterableConfigurationPropertySource;
import org.springframework.boot.origin.Origin;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Component;

/**
 * Walks every configuration property under the {@code moderne.*} namespace and reports any whose
 * value still holds an unresolved {@code ${...}} placeholder. This validator fails fast at startup,
 * listing every offending key in a single exception.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class UnresolvedPlaceholderStartupValidator implements SmartInitializingSingleton {

    /**
     * isAncestorOf is true only for names below moderne, so a property named exactly moderne is
     * not checked.
     */
    private static final ConfigurationPropertyName MODERNE =
            ConfigurationPropertyName.of("moderne");

    private final ConfigurableEnvironment environment;

    @Override
    public void afterSingletonsInstantiated() {
        // A name is recorded the first time any source yields it, so a name present in several
        // sources is checked only in the earliest source in iteration order.
        Set<ConfigurationPropertyName> seen = new HashSet<>();
        // Keying a TreeMap by property name makes the error list come out in alphabetical order.
        TreeMap<String, String> failures = new TreeMap<>();

        for (ConfigurationPropertySource source :
                ConfigurationPropertySources.from(environment.getPropertySources())) {
            // Sources that cannot enumerate their names are skipped, so their properties are never
            // checked.
            if (!(source instanceof IterableConfigurationPropertySource iterable)) {
                continue;
            }
            for (ConfigurationPropertyName name : iterable) {
                if (!MODERNE.isAncestorOf(name) || !seen.add(name)) {
                    continue;
                }
                ConfigurationProperty property = source.getConfigurationProperty(name);
                // Only String values containing ${ are tried. A value without a placeholder, or a
                // value that is not a String, cannot fail resolution here.
                if (property == null
                        || !(property.getValue() instanceof String rawValue)
                        || !rawValue.contains("${")) {
                    continue;
                }
                try {
                    // resolveRequiredPlaceholders throws IllegalArgumentException when a
                    // referenced key cannot be resolved, and that is the only outcome counted as a
                    // failure.
                    environment.resolveRequiredPlaceholders(rawValue);
                } catch (IllegalArgumentException e) {
                    Origin origin = property.getOrigin();
                    // When the property carries no origin, the source's own description is used as
                    // the location.
                    String where = origin != null ? origin.toString() : source.toString();
                    failures.put(
                            name.toString(),
                            "%s [%s]: %s".formatted(name, where, e.getMessage()));
                }
            }
        }

        if (failures.isEmpty()) {
            return;
        }

        // Joining with a newline and dash, then prefixing the first entry, puts each failure on
        // its own line; two failures give two lines, each starting with two spaces and a dash.
        String details = String.join("\n  - ", failures.values());
        throw new IllegalStateException(
                "Unresolved configuration placeholders detected. Define the missing key or fix the reference:\n"
                        + "  - " + details);
    }
}
