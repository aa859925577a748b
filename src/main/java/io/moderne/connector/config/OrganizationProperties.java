package io.moderne.connector.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the organization structure (repos CSV) comes from.
 */
@ConfigurationProperties(prefix = "moderne.organization")
@Data
public class OrganizationProperties {
    private OrganizationSources sources = new OrganizationSources();
}
