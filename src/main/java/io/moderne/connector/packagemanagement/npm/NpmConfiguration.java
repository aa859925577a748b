package io.moderne.connector.packagemanagement.npm;

import io.moderne.connector.httptools.GenericHttpToolConfiguration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An npm registry ({@code moderne.recipe.marketplace.repositories.npm[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class NpmConfiguration extends GenericHttpToolConfiguration {
}
