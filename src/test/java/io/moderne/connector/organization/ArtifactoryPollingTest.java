/*
 * Checks that a connector polling an Artifactory-style server for a file source picks only jars
 * under the repository named in lst-query-filters, takes the newest one, encrypts it and uploads
 * it through the gateway. It also checks that the connector pushes an enrich row pointing both at
 * the jar and at the encrypted upload. The helpers find that row by changeset among the gateway's
 * pushes, then match it to its upload and decrypt it with the same key the connector was given.
 */
package io.moderne.connector.organization;

import io.moderne.connector.RunningConnector;
import io.moderne.connector.lst.LstJars;
import io.moderne.connector.organization.wire.EnrichBatch;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.saas.crypto.LstCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ArtifactoryStandIn;
import stubs.GatewayStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class ArtifactoryPollingTest {
    /**
     * Used both as the connector's symmetric-key property and to decrypt uploads, so the two
     * always match.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";

    @TempDir
    Path work;

    @Test
    void encryptsAndUploadsTheNewestMatchingJarOfTheFilteredRepo() throws Exception {
        Instant now = Instant.now();
        Path folder = work.resolve("artifactory");
        byte[] first = LstJars.jar("org/repo1", "c1", true, 0);
        // Last modified 600 s ago, inside the filtered repository.
        LstJars.write(folder.resolve("libs-release/org/repo1/1/repo1-1-ast.jar"), first, now.minusSeconds(600));
        // Newer, but outside the repo that lst-query-filters selects.
        LstJars.write(folder.resolve("other/org/repo1/9/repo1-9-ast.jar"), LstJars.jar("org/repo1", "c9", true, 0),
                now.minusSeconds(60));
        Files.createDirectories(work.resolve("permanent"));
        // The file source path repos.csv is resolved under the permanent directory.
        Files.writeString(work.resolve("permanent/repos.csv"), "origin,path,branch\ngithub.com,org/repo1,main\n");
        String poll = "moderne.organization.sources.file[0].poll.artifactory[0].";
        try (ArtifactoryStandIn artifactory = ArtifactoryStandIn.start(folder, "reader", "s3cret", null);
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             RunningConnector ignored = RunningConnector.start(work,
                     "moderne.connector.token=tok",
                     "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                     "moderne.connector.crypto.symmetric-key=" + KEY,
                     "moderne.connector.organization.interval=1s",
                     "moderne.organization.sources.file[0].path=repos.csv",
                     poll + "uri=" + artifactory.uri(),
                     poll + "username=reader",
                     poll + "password=s3cret",
                     poll + "lst-query-filters[0].repo=libs-release")) {
            EnrichRow row = awaitRow(gateway, "c1");
            // publishUri is the jar's own URL on the server, while alternateUri names the
            // encrypted upload.
            assertThat(row.publishUri()).isEqualTo(artifactory.uri() + "/libs-release/org/repo1/1/repo1-1-ast.jar");
            assertThat(row.alternateUri()).startsWith("encrypted://");
            assertThat(decryptedUpload(gateway, row)).isEqualTo(first);
            // The jar was first read as a suffix range of its last 65536 bytes.
            assertThat(artifactory.rangeHeaders()).contains("bytes=-65536");

            byte[] second = LstJars.jar("org/repo1", "c2", false, 0);
            // A newer jar with changeset c2; the 1 s interval lets a later cycle find it and
            // publish it in place of the first.
            LstJars.write(folder.resolve("libs-release/org/repo1/2/repo1-2-lst.jar"), second, Instant.now().minusSeconds(1));
            row = awaitRow(gateway, "c2");
            assertThat(row.publishUri()).endsWith("/libs-release/org/repo1/2/repo1-2-lst.jar");
            assertThat(decryptedUpload(gateway, row)).isEqualTo(second);
            // The newer jar outside libs-release is never requested, so the filter applies before
            // any download.
            assertThat(artifactory.requestCount("/other/org/repo1/9/repo1-9-ast.jar")).isZero();
        }
    }

    /**
     * Polls for up to 60 s, searching every enrich push for the first row with this changeset;
     * orElseThrow cannot fail once the wait succeeds.
     */
    private static EnrichRow awaitRow(GatewayStandIn gateway, String changeset) {
        return await().atMost(Duration.ofSeconds(60)).until(() -> gateway.pushes().stream()
                .filter(p -> p.kind().equals("enrich"))
                .flatMap(p -> p.as(EnrichBatch.class).rows().stream())
                .filter(r -> changeset.equals(r.changeset()))
                .findFirst(), Optional::isPresent).orElseThrow();
    }

    /**
     * Matches the upload to the row by its URI string, then decrypts it with KEY. The IOException
     * is wrapped so the method can be used directly inside assertions.
     */
    private static byte[] decryptedUpload(GatewayStandIn gateway, EnrichRow row) {
        GatewayStandIn.Upload upload = gateway.uploads().stream()
                .filter(u -> u.uri().toString().equals(row.alternateUri())).findFirst().orElseThrow();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try {
            LstCrypto.decrypt(KEY, new ByteArrayInputStream(upload.bytes()), plain);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return plain.toByteArray();
    }
}
