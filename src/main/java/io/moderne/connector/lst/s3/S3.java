/*
 * Serves LST artifacts from one S3 bucket, whose name is parsed from the configured bucket URI on
 * every call. Listing is incremental: each call starts after the greatest key seen by the previous
 * non-empty listing for the same bucket URI. The first call instead starts after an hour-shaped
 * key derived from modifiedSince, or from four hours ago. Artifacts can be read as a whole object
 * stream, or through a range fetcher that gets the tail bytes with the object's total size, or an
 * arbitrary byte span.
 */
package io.moderne.connector.lst.s3;

import io.moderne.connector.S3Clients;
import io.moderne.connector.config.artifact.S3Configuration;
import io.moderne.connector.lst.ArtifactRepository;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.streaming.RangeArtifactDescriber;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3 extends ArtifactRepository {
    private final S3Configuration s3;
    private final S3Client s3Client;

    /**
     * Keyed by bucket URI string. The value is the greatest raw key returned by the last non-empty
     * listing, and it is used as the next listing's startAfter.
     */
    private final Map<String, String> bucketToLastKey = new ConcurrentHashMap<>();

    public S3(S3Configuration s3) {
        this.s3 = s3;
        this.s3Client = S3Clients.build(s3);
    }

    @Override
    public URI getUri() {
        return s3.getBucketUri();
    }

    @Override
    public String publicUri(LstArtifact lstArtifact) {
        String base = s3.getBucketUri().toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + lstArtifact.location();
    }

    @Override
    public Mono<InputStream> openArtifactStream(LstArtifact lstArtifact) {
        // Unlike the range methods, no scheduler is set here, so the blocking getObject call runs
        // on the subscribing thread. The returned stream is left open for the caller to close.
        return Mono.fromCallable(() -> {
            Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
            if (maybeBucket.isEmpty()) {
                throw new IllegalArgumentException("Bucket not found: " + s3.getBucketUri());
            }
            GetObjectRequest request = GetObjectRequest.builder()
              .bucket(maybeBucket.get())
              .key(lstArtifact.location())
              .build();

            //noinspection resource
            return s3Client.getObject(request);
        });
    }

    @Override
    public RangeArtifactDescriber.RangeFetcher rangeFetcher(LstArtifact lstArtifact) {
        return new RangeArtifactDescriber.RangeFetcher() {
            @Override
            public Mono<Optional<RangeArtifactDescriber.TailFetch>> fetchTail(int tailBytes) {
                // A missing bucket name yields an empty Optional here rather than an error.
                return Mono.<Optional<RangeArtifactDescriber.TailFetch>>fromCallable(() -> {
                    Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
                    if (maybeBucket.isEmpty()) {
                        return Optional.<RangeArtifactDescriber.TailFetch>empty();
                    }
                    // "bytes=-N" is an HTTP suffix range that asks for the last N bytes of the
                    // object. If the object is shorter than N, the whole object comes back.
                    GetObjectRequest req = GetObjectRequest.builder()
                      .bucket(maybeBucket.get())
                      .key(lstArtifact.location())
                      .range("bytes=-" + tailBytes)
                      .build();
                    try (ResponseInputStream<GetObjectResponse> obj = s3Client.getObject(req)) {
                        byte[] bytes = obj.readAllBytes();
                        // Content-Range: bytes <start>-<end>/<total>; fall back to
                        // Content-Length when the response doesn't carry a Content-Range
                        long total = parseContentRangeTotal(obj.response().contentRange(), obj.response().contentLength());
                        // No usable Content-Range total and no Content-Length leaves total at -1,
                        // which is reported as an empty Optional.
                        if (total < 0) {
                            return Optional.empty();
                        }
                        return Optional.of(new RangeArtifactDescriber.TailFetch(bytes, total));
                    }
                }).subscribeOn(Schedulers.boundedElastic());
            }

            @Override
            public Mono<Optional<byte[]>> fetchRange(long start, long endExclusive) {
                return Mono.fromCallable(() -> {
                    Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
                    if (maybeBucket.isEmpty()) {
                        return Optional.<byte[]>empty();
                    }
                    GetObjectRequest req = GetObjectRequest.builder()
                      .bucket(maybeBucket.get())
                      .key(lstArtifact.location())
                      .range("bytes=" + start + "-" + (endExclusive - 1))
                      .build();
                    try (ResponseInputStream<GetObjectResponse> obj = s3Client.getObject(req)) {
                        return Optional.of(obj.readAllBytes());
                    }
                }).subscribeOn(Schedulers.boundedElastic());
            }
        };
    }

    /**
     * Parse the total object size out of a {@code Content-Range: bytes start-end/total}
     * header, falling back to the content length. Returns {@code -1} when no total can be recovered.
     */
    private static long parseContentRangeTotal(@Nullable String contentRange, @Nullable Long contentLength) {
        // For example, "bytes 0-99/1000" returns 1000. A total of "*", a non-numeric total, or a
        // slash that is first or last falls through to the content-length fallback.
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash > 0 && slash < contentRange.length() - 1) {
                String total = contentRange.substring(slash + 1).trim();
                if (!total.equals("*")) {
                    try {
                        return Long.parseLong(total);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return contentLength == null ? -1 : contentLength;
    }

    @Override
    public Flux<LstArtifact> listLstArtifacts(@Nullable ZonedDateTime modifiedSince, @Nullable ZonedDateTime modifiedBefore) {
        return Flux.defer(() -> {
            Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
            if (maybeBucket.isEmpty()) {
                return Flux.error(new UncheckedIOException(new IOException("Bucket not found: " + s3.getBucketUri())));
            }
            String key;
            // Once a key is stored for this bucket URI, it overrides modifiedSince on every later
            // call.
            if (bucketToLastKey.containsKey(s3.getBucketUri().toString())) {
                key = bucketToLastKey.get(s3.getBucketUri().toString());
            } else {
                // Keys compare lexicographically, so starting after an "yyyy/MM/dd/HH" prefix
                // still includes keys inside that hour. The hour is formatted in the zone of the
                // given time.
                key = Objects.requireNonNullElseGet(modifiedSince, () -> ZonedDateTime.now().minusHours(4)).format(DateTimeFormatter.ofPattern("yyyy/MM/dd/HH"));
            }
            ListObjectsV2Request request = ListObjectsV2Request.builder()
              .bucket(maybeBucket.get())
              .startAfter(key)
              .build();

            try {
                // A single ListObjectsV2 request without a continuation token, so one call returns
                // at most one page. The next call resumes after the stored key.
                List<S3Object> contents = new ArrayList<>(s3Client.listObjectsV2(request).contents());
                if (contents.isEmpty()) {
                    return Flux.empty();
                }

                // The maximum is taken before filtering, so skipped folders and non-jar keys are
                // not listed again next time.
                String lastRawKey = contents.stream()
                  .map(S3Object::key)
                  .max(Comparator.naturalOrder())
                  .orElseThrow();

                // store for next time, lastRawKey may be filtered out
                bucketToLastKey.put(s3.getBucketUri().toString(), lastRawKey);

                // Zero-size keys and keys not ending in ".jar" are dropped. modifiedBefore is an
                // exclusive bound.
                contents = contents.stream()
                  .filter(obj -> obj.size() > 0 /* ignore "folders" */ && obj.key().endsWith(".jar"))
                  .filter(obj -> modifiedBefore == null || obj.lastModified().isBefore(modifiedBefore.toInstant()))
                  .toList();

                if (contents.isEmpty()) {
                    return Flux.empty();
                }

                List<S3Object> sorted = new ArrayList<>(contents);
                sorted.sort(Comparator.comparing(S3Object::key));

                // Each artifact carries the bucket URI, the object key as its location, and the
                // last-modified time in epoch milliseconds.
                return Flux.fromIterable(sorted.stream()
                  .map(c -> new LstArtifact(s3.getBucketUri(), c.key(), c.lastModified().toEpochMilli()))
                  .toList());
            } catch (Exception e) {
                // A failure in listObjectsV2 happens before the put above, so the stored start key
                // stays unchanged and the next call retries from the same point.
                return Flux.error(e);
            }
        });
    }
}
