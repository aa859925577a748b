/*
 * Describes an LST artifact by reading only byte ranges of its ZIP through a caller-supplied
 * RangeFetcher. describe fetches the tail and lets ZipCentralDirectoryReader parse the end
 * records. It then looks up scm.properties in that parse or, when the Central Directory starts
 * before the tail, fetches the directory as its own range and parses that. fetchAndBuild reads the
 * entry's local header and data, slicing them from the tail when they already lie there, and
 * decode unpacks stored or deflated bytes into Properties for toDescribeResponse. Each failure
 * path, including a thrown error, ends as an empty Optional.
 */
package io.moderne.connector.lst.streaming;

import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.RepositoryInput;
import io.moderne.connector.lst.streaming.ZipCentralDirectoryReader.EntryRef;
import io.moderne.connector.lst.streaming.ZipCentralDirectoryReader.ParseResult;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

/**
 * Describes an LST artifact from byte ranges instead of the whole artifact: the
 * tail of the ZIP is fetched first, the Central Directory is located in it (or
 * fetched separately when it starts before the tail), and only the
 * {@code scm.properties} entry is then read and decoded.
 *
 * <p>Callers supply a {@link RangeFetcher} for their backend, which keeps the
 * algorithm in this class backend-agnostic.
 */
@Slf4j
public final class RangeArtifactDescriber {

    /**
     * Tail bytes to fetch up front. Can be changed via
     * {@link #RangeArtifactDescriber(int)}.
     */
    public static final int DEFAULT_TAIL_BYTES = 64 * 1024;

    /**
     * Bytes allowed past the 30-byte fixed local file header for its variable-length file name and
     * extra field; if those are longer, decode sees a short slice and returns empty.
     */
    private static final int LOCAL_HEADER_SLOP = 1024;
    private static final String SCM_PROPERTIES = "scm.properties";

    /**
     * Number of trailing bytes requested first; the constructor does not check the value.
     */
    private final int tailBytes;

    public RangeArtifactDescriber() {
        this(DEFAULT_TAIL_BYTES);
    }

    public RangeArtifactDescriber(int tailBytes) {
        this.tailBytes = tailBytes;
    }

    /**
     * Fetches the artifact tail with {@code rangeFetcher.fetchTail(tailBytes)} and
     * parses the ZIP end records from it. Returns {@link Optional#empty()} on any
     * failure, when {@code scm.properties} is missing, or when the ZIP64 locator or
     * record lies outside the tail.
     */
    public Mono<Optional<DescribeLstArtifactResponse>> describe(LstArtifact artifact, RangeFetcher rangeFetcher) {
        // Each step reports problems as an empty Optional, and onErrorResume also turns any error
        // signalled by the fetcher or parser into an empty Optional.
        return rangeFetcher.fetchTail(tailBytes)
                .<Optional<DescribeLstArtifactResponse>>flatMap(tail -> {
                    // An empty tail means the backend returned nothing to parse.
                    if (tail.isEmpty()) {
                        return Mono.<Optional<DescribeLstArtifactResponse>>just(Optional.empty());
                    }
                    TailFetch fetched = tail.get();
                    // totalSize lets the parser turn positions in the file into indexes of the
                    // tail array.
                    ParseResult parse = ZipCentralDirectoryReader.parse(fetched.bytes(), fetched.totalSize());
                    // ZIP64 end records that do not fit in the tail are not fetched; describe
                    // gives up instead.
                    if (parse.zip64Unsupported()) {
                        log.debug("Range describe falling back for {} (ZIP64 locator/record outside tail)", artifact.location());
                        return Mono.just(Optional.empty());
                    }
                    // The directory begins before the fetched tail, so its entries must be fetched
                    // by offset and size rather than read from the tail.
                    if (parse.cdOutsideTail()) {
                        return fetchCdAndLookup(artifact, parse.cdOffset(), parse.cdSize(), fetched, rangeFetcher);
                    }
                    return lookupAndFetch(artifact, parse.find(SCM_PROPERTIES), fetched, rangeFetcher);
                })
                .onErrorResume(e -> {
                    log.debug("Range describe failed for {}: {}", artifact.location(), e.getMessage());
                    return Mono.just(Optional.empty());
                });
    }

    private Mono<Optional<DescribeLstArtifactResponse>> fetchCdAndLookup(LstArtifact artifact,
                                                                        long cdOffset, long cdSize,
                                                                        TailFetch tail, RangeFetcher rangeFetcher) {
        // The directory is held in one byte array, so a size that is zero, negative or above
        // Integer.MAX_VALUE is rejected before any request is made.
        if (cdSize <= 0 || cdSize > Integer.MAX_VALUE) {
            log.debug("Range describe: refusing to fetch implausible CD size {} for {}", cdSize, artifact.location());
            return Mono.just(Optional.empty());
        }
        return rangeFetcher.fetchRange(cdOffset, cdOffset + cdSize)
                .flatMap(cdBytes -> {
                    if (cdBytes.isEmpty()) {
                        return Mono.<Optional<DescribeLstArtifactResponse>>just(Optional.empty());
                    }
                    Map<String, EntryRef> entries = ZipCentralDirectoryReader.parseCentralDirectory(cdBytes.get());
                    // Only an entry whose key equals scm.properties is used.
                    Optional<EntryRef> ref = Optional.ofNullable(entries.get(SCM_PROPERTIES));
                    return lookupAndFetch(artifact, ref, tail, rangeFetcher);
                });
    }

    private Mono<Optional<DescribeLstArtifactResponse>> lookupAndFetch(LstArtifact artifact,
                                                                       Optional<EntryRef> ref, TailFetch tail,
                                                                       RangeFetcher rangeFetcher) {
        // A missing entry ends the describe with an empty result rather than an error.
        if (ref.isEmpty()) {
            log.debug("No scm.properties in Central Directory for {}", artifact.location());
            return Mono.just(Optional.empty());
        }
        return fetchAndBuild(artifact, ref.get(), tail, rangeFetcher);
    }

    private Mono<Optional<DescribeLstArtifactResponse>> fetchAndBuild(LstArtifact artifact, EntryRef entry,
                                                                      TailFetch tail, RangeFetcher rangeFetcher) {
        long start = entry.localHeaderOffset();
        // Upper bound is header offset + 30-byte fixed header + slop for name and extra field +
        // compressed data; for example, offset 1000 with 200 compressed bytes gives 1000 + 30 +
        // 1024 + 200 = 2254.
        long end = start + 30 + LOCAL_HEADER_SLOP + entry.compressedSize();

        // When the local header starts inside the already fetched tail, slice it
        // from there instead of issuing another range request.
        long tailStartInFile = tail.totalSize() - tail.bytes().length;
        // Example: a total size of 200000 with a 65536-byte tail gives a tail start of 134464, so
        // a header at 150000 is sliced locally.
        if (start >= tailStartInFile) {
            byte[] slice = sliceFromTail(tail, start, end);
            return Mono.just(decode(artifact, entry, slice, 0));
        }

        return rangeFetcher.fetchRange(start, end)
                .map(bytes -> bytes.isEmpty()
                        ? Optional.<DescribeLstArtifactResponse>empty()
                        : decode(artifact, entry, bytes.get(), 0));
    }

    /**
     * Converts file positions to tail indexes, clamping the end to the tail length so a bound past
     * the end of file gives a shorter slice; for example, a tail start of 134464 with range
     * 150000..152254 gives indexes 15536..17790.
     */
    private static byte[] sliceFromTail(TailFetch tail, long startInFile, long endInFile) {
        long tailStart = tail.totalSize() - tail.bytes().length;
        int from = (int) (startInFile - tailStart);
        int to = (int) Math.min(endInFile - tailStart, tail.bytes().length);
        byte[] slice = new byte[to - from];
        System.arraycopy(tail.bytes(), from, slice, 0, slice.length);
        return slice;
    }

    /**
     * Both callers pass baseOffset 0, so the local header is expected at the slice's first byte.
     * Any exception from a malformed header, a bad deflate stream or properties parsing becomes an
     * empty result.
     */
    private static java.util.Optional<DescribeLstArtifactResponse> decode(LstArtifact artifact, EntryRef entry,
                                                                          byte[] bytes, int baseOffset) {
        try {
            int dataOffset = ZipCentralDirectoryReader.localHeaderDataOffset(bytes, baseOffset);
            int dataLen = (int) entry.compressedSize();
            // The slop may not cover a long name or extra field, or the tail slice may have been
            // clamped; either way the entry data is incomplete.
            if (dataOffset + dataLen > bytes.length) {
                log.debug("Range describe got short local-header slice for {} \u2014 falling back", entry.name());
                return java.util.Optional.empty();
            }
            byte[] raw;
            if (entry.stored()) {
                raw = new byte[dataLen];
                System.arraycopy(bytes, dataOffset, raw, 0, dataLen);
            } else if (entry.deflated()) {
                // uncompressedSize only sets the starting buffer size; the output may grow or
                // shrink from it.
                raw = inflate(bytes, dataOffset, dataLen, (int) entry.uncompressedSize());
            } else {
                log.debug("Unsupported compression method {} for scm.properties in {}",
                        entry.compressionMethod(), artifact.location());
                return java.util.Optional.empty();
            }
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(raw));
            return java.util.Optional.of(toDescribeResponse(props));
        } catch (Exception e) {
            log.debug("Failed decoding scm.properties from range for {}: {}", artifact.location(), e.getMessage());
            return java.util.Optional.empty();
        }
    }

    /** Decompress a single raw-deflate (no zlib wrapper) payload. */
    private static byte[] inflate(byte[] input, int offset, int length, int expected) throws DataFormatException {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(input, offset, length);
            // Starts at the expected size, at least 512 bytes, and doubles whenever full; for
            // example, an expected size of 300 starts with 512 bytes.
            byte[] out = new byte[Math.max(expected, 512)];
            int written = 0;
            while (!inflater.finished()) {
                // Input used up before the stream finished means truncated data, so the loop stops
                // and returns what was produced instead of spinning.
                if (inflater.needsInput()) break;
                if (written == out.length) {
                    byte[] bigger = new byte[out.length * 2];
                    System.arraycopy(out, 0, bigger, 0, written);
                    out = bigger;
                }
                int n = inflater.inflate(out, written, out.length - written);
                // A zero return, for example when a preset dictionary is required, also ends the
                // loop.
                if (n == 0) break;
                written += n;
            }
            // Trims the buffer to the bytes actually produced.
            byte[] result = new byte[written];
            System.arraycopy(out, 0, result, 0, written);
            return result;
        } finally {
            // Releases the Inflater's native resources at once, also when inflation throws.
            inflater.end();
        }
    }

    /**
     * Missing origin, path, branch and cloneUrl stay null, while change, buildId and the plugin
     * fields become empty strings.
     */
    private static DescribeLstArtifactResponse toDescribeResponse(Properties scmProperties) {
        String origin = scmProperties.getProperty("origin");
        String path = scmProperties.getProperty("path");
        String branch = scmProperties.getProperty("branch");
        String change = scmProperties.getProperty("change");
        String buildId = scmProperties.getProperty("buildId");
        // A blank buildId falls back to change, which may itself be null and then ends as an empty
        // string.
        if (buildId == null || buildId.isBlank()) {
            buildId = change;
        }
        Set<String> committers = new LinkedHashSet<>();
        String committersProp = scmProperties.getProperty("committers");
        if (committersProp != null) {
            // Splits on commas, trims and drops empty pieces; the LinkedHashSet keeps first-seen
            // order and collapses repeats, so "a, b,,a" becomes [a, b].
            for (String c : committersProp.split(",")) {
                String t = c.trim();
                if (!t.isEmpty()) committers.add(t);
            }
        }
        return new DescribeLstArtifactResponse(
                new RepositoryInput(origin, path, branch),
                scmProperties.getProperty("cloneUrl"),
                change == null ? "" : change,
                buildId == null ? "" : buildId,
                parseLongOrZero(scmProperties, "weight"),
                parseLongOrNull(scmProperties, "maxFragmentWeight"),
                nullToEmpty(scmProperties.getProperty("buildPluginName")),
                nullToEmpty(scmProperties.getProperty("buildPluginVersion")),
                parseLongOrZero(scmProperties, "lineCount"),
                committers);
    }

    /**
     * An absent, blank or non-numeric value gives 0; " 42 " gives 42.
     */
    private static Long parseLongOrZero(Properties p, String key) {
        String v = p.getProperty(key);
        try {
            return v == null || v.isBlank() ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Parses like parseLongOrZero, but an absent or invalid value leaves the field null instead of
     * 0.
     */
    private static Long parseLongOrNull(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.isBlank()) return null;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Result of {@link RangeFetcher#fetchTail(int)}: the trailing {@code bytes.length}
     * bytes of the artifact plus the artifact's total size, so the parser can
     * normalise offsets.
     */
    public record TailFetch(byte[] bytes, long totalSize) {
    }

    /**
     * Backend abstraction for byte-range reads of an artifact.
     */
    public interface RangeFetcher {
        /**
         * An empty Optional makes describe return empty without parsing anything.
         */
        Mono<Optional<TailFetch>> fetchTail(int tailBytes);

        /**
         * Fetch the byte range from {@code start} to {@code end}.
         */
        Mono<Optional<byte[]>> fetchRange(long start, long end);
    }
}
