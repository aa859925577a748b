/*
 * Runs the S3 artifact source against a local s3rver. The test uploads jars and other objects into
 * hour-named folders, then checks four things: the listing that starts from a checkpoint, the
 * follow-up listing that resumes after the last key seen, full-object streaming, and the ranged
 * and tail reads that RangeArtifactDescriber uses to read scm.properties without downloading a
 * whole jar.
 */
package io.moderne.connector.lst.s3;

import io.moderne.connector.LocalServers;
import io.moderne.connector.config.artifact.S3Configuration;
import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.LstJars;
import io.moderne.connector.lst.streaming.RangeArtifactDescriber;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

import static org.assertj.core.api.Assertions.assertThat;

class S3Test {
    @TempDir
    Path dir;

    @Test
    void listsJarsAfterTheCheckpointKeyThenOpensAndRangeReadsThem() throws Exception {
        // s3rver keeps its data in the temp directory and creates the "lsts" bucket at startup.
        try (LocalServers.Server s3rver = LocalServers.s3rver(dir, "lsts")) {
            S3Configuration config = new S3Configuration();
            config.setBucketUri(URI.create("s3://lsts"));
            config.setEndpointUrl(URI.create(s3rver.url()));
            config.setAccessKey(LocalServers.S3RVER_KEY);
            config.setSecretKey(LocalServers.S3RVER_KEY);
            // The small jar stores scm.properties without compression and has no filler entries.
            // The large jar compresses its entries and adds 200 fillers, which pushes its central
            // directory out of a 64 KiB tail.
            byte[] small = LstJars.jar("org/small", "c1", true, 0);
            byte[] large = LstJars.jar("org/large", "c2", false, 200);
            // s3rver stores aws-chunked bodies as they come, so the uploads go unchunked.
            try (S3Client client = S3Client.builder().endpointOverride(config.getEndpointUrl()).forcePathStyle(true)
                    .region(Region.US_EAST_1).serviceConfiguration(c -> c.chunkedEncodingEnabled(false))
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(LocalServers.S3RVER_KEY, LocalServers.S3RVER_KEY))).build()) {
                // Besides the two jars from the checkpoint's hour onward, the bucket holds a jar
                // from the hour before, an empty folder-marker key and a text file, and none of
                // these three should be listed.
                put(client, "2026/05/01/09/before-ast.jar", small);
                put(client, "2026/05/01/10/", new byte[0]);
                put(client, "2026/05/01/10/small-ast.jar", small);
                put(client, "2026/05/01/10/notes.txt", "no jar".getBytes());
                put(client, "2026/05/01/11/large-ast.jar", large);

                S3 s3 = new S3(config);
                ZonedDateTime checkpoint = ZonedDateTime.of(2026, 5, 1, 10, 30, 0, 0, ZoneOffset.UTC);
                // The checkpoint falls at half past hour 10, yet the jar in folder 10 is listed,
                // so the checkpoint chooses an hour folder rather than an exact time.
                List<LstArtifact> listed = s3.listLstArtifacts(checkpoint, null).collectList().block();
                assertThat(listed).extracting(LstArtifact::location)
                        .containsExactly("2026/05/01/10/small-ast.jar", "2026/05/01/11/large-ast.jar");
                assertThat(listed).allMatch(a -> a.repository().equals(config.getBucketUri()) && a.timestamp() != null);
                // The public URI is the bucket URI followed by the object key.
                assertThat(s3.publicUri(listed.getFirst())).isEqualTo("s3://lsts/2026/05/01/10/small-ast.jar");

                // The next listing continues after the last key seen, whatever the checkpoint.
                put(client, "2026/05/01/12/newer-ast.jar", small);
                // The same checkpoint now returns only the new key, because the S3 instance
                // remembers the last key it listed.
                assertThat(s3.listLstArtifacts(checkpoint, null).collectList().block())
                        .extracting(LstArtifact::location).containsExactly("2026/05/01/12/newer-ast.jar");

                try (InputStream in = s3.openArtifactStream(listed.getLast()).block()) {
                    assertThat(in.readAllBytes()).isEqualTo(large);
                }
                // The range from size minus 22 up to the size yields exactly 22 bytes, so the end
                // is exclusive, and the bytes start with the expected signature.
                assertThat(s3.rangeFetcher(listed.getLast()).fetchRange(large.length - 22, large.length).block())
                        .hasValueSatisfying(end -> assertThat(end).hasSize(22).startsWith(0x50, 0x4B, 0x05, 0x06));
                // s3rver serves a suffix range "bytes=-n" as "bytes=0-n", so the tail read is checked
                // on a jar smaller than the tail, where both give the whole object.
                RangeArtifactDescriber.RangeFetcher ranges = s3.rangeFetcher(listed.getFirst());
                // A 64 KiB tail request on a smaller object returns the whole object, and
                // totalSize reports its full length.
                RangeArtifactDescriber.TailFetch tail = ranges.fetchTail(65536).block().orElseThrow();
                assertThat(tail.bytes()).isEqualTo(small);
                assertThat(tail.totalSize()).isEqualTo(small.length);
                // The describer reads scm.properties from the tail it fetches and returns the
                // repository path and change that LstJars wrote.
                Optional<DescribeLstArtifactResponse> described =
                        new RangeArtifactDescriber().describe(listed.getFirst(), ranges).block();
                assertThat(described).hasValueSatisfying(d -> {
                    assertThat(d.repositoryInput().getPath()).isEqualTo("org/small");
                    assertThat(d.changeset()).isEqualTo("c1");
                });
            }
        }
    }

    /**
     * Keys are stored exactly as given, including the one ending in a slash.
     */
    private static void put(S3Client client, String key, byte[] content) {
        client.putObject(b -> b.bucket("lsts").key(key), RequestBody.fromBytes(content));
    }
}
