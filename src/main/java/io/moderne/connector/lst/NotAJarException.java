/*
 * Unchecked error raised when a downloaded payload lacks a ZIP signature; its message embeds the
 * printable preview of the leading bytes.
 */
package io.moderne.connector.lst;

public class NotAJarException extends RuntimeException {
    public NotAJarException(String path, String payloadPreview) {
        super("Downloaded payload for " + path + " is not a JAR. Payload starts with: " + payloadPreview);
    }
}
