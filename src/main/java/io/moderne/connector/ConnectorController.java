/*
 * Empty marker interface implemented by the RSocket controllers in this package.
 */
package io.moderne.connector;

public interface ConnectorController {
}
