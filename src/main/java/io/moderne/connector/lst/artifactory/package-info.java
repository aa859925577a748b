/**
 * Makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package io.moderne.connector.lst.artifactory;

import org.springframework.lang.NonNullApi;
