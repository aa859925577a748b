/**
 * Treats this package's parameters and return values as non-null by default, under Spring's
 * null-safety annotations.
 */
@NonNullApi
package io.moderne.connector.lst;

import org.springframework.lang.NonNullApi;
