package io.moderne.connector.packagemanagement.pip;

import io.moderne.connector.httptools.GenericHttpToolConfiguration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A Python package index ({@code moderne.recipe.marketplace.repositories.pypi[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PypiConfiguration extends GenericHttpToolConfiguration {
}
