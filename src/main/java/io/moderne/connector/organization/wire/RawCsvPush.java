/*
 * Carries one source's CSV bytes for a cycle; equality and hashing compare the byte array by
 * content, since a record's default would compare it by reference.
 */
package io.moderne.connector.organization.wire;

import java.util.Arrays;
import java.util.Objects;

/**
 * One source's repos CSV for a cycle.
 */
public record RawCsvPush(String connectorId, String sourceUri, long cycleId, byte[] csvBytes) {

    @Override
    public boolean equals(Object o) {
        return o instanceof RawCsvPush p
                && cycleId == p.cycleId
                && Objects.equals(connectorId, p.connectorId)
                && Objects.equals(sourceUri, p.sourceUri)
                && Arrays.equals(csvBytes, p.csvBytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectorId, sourceUri, cycleId, Arrays.hashCode(csvBytes));
    }

    @Override
    public String toString() {
        // Shows the array's length rather than its bytes, so logging a push never prints the CSV
        // itself.
        return "RawCsvPush[connectorId=" + connectorId + ", sourceUri=" + sourceUri + ", cycleId=" + cycleId
                + ", csvBytes=" + csvBytes.length + " bytes]";
    }
}
