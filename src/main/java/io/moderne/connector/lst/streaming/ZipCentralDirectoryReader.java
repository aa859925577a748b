package io.moderne.connector.lst.streaming;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Reads the <em>end-of-central-directory</em> structures of a ZIP file from a
 * suffix of its bytes, producing an in-memory index of the entries needed to
 * read a single named one by range GET.
 *
 * <p>Supported layouts:
 * <ul>
 *   <li>Plain classic ZIP &mdash; EOCD record at the end of the file with
 *       32-bit offsets/sizes.</li>
 *   <li>ZIP64 where the ZIP64 EOCD locator and record both lie inside the
 *       fetched suffix.</li>
 *   <li>Entries whose sizes or local header offset are carried in a ZIP64
 *       extended-information record in their CD-entry <em>extra field</em>.</li>
 * </ul>
 *
 * <p>A ZIP64 EOCD whose locator or record cannot be resolved from the suffix
 * is reported as unsupported.
 */
public final class ZipCentralDirectoryReader {

    /** Fixed-size portion of a Local File Header (signature through extraFieldLength). */
    public static final int LOCAL_HEADER_FIXED_SIZE = 30;

    /**
     * Signatures are compared against little-endian ints read from the buffer. locateEocd matches
     * the EOCD signature byte by byte instead.
     */
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CD_ENTRY_SIGNATURE = 0x02014b50;
    private static final int ZIP64_EOCD_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int ZIP64_EOCD_RECORD_SIGNATURE = 0x06064b50;
    private static final int ZIP64_EXTRA_HEADER_ID = 1;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int ZIP64_EOCD_LOCATOR_SIZE = 20;

    private static final long ZIP64_UINT32_MAX = 0xFFFFFFFFL;
    private static final int ZIP64_UINT16_MAX = 0xFFFF;

    private ZipCentralDirectoryReader() {
    }

    /**
     * Parse an EOCD suffix of at least 22 bytes. Returns either the entry
     * index, the in-file offset/size of the Central Directory when it lies
     * outside the suffix, or an indicator that a ZIP64 EOCD could not be
     * resolved from the suffix.
     *
     * @param tail            the last N bytes of the ZIP file (N &gt;= 22)
     * @param totalFileSize   the full HTTP-advertised size of the ZIP file
     * @return the parsed CD layout as a {@link ParseResult}
     */
    public static ParseResult parse(byte[] tail, long totalFileSize) {
        // Returns the highest index, at most tail.length - 22, where the four signature bytes
        // match. A tail shorter than 22 bytes always gives -1.
        int eocdPos = locateEocd(tail);
        if (eocdPos < 0) {
            // No EOCD found in the suffix; surface it so the caller can fall back gracefully.
            return ParseResult.ofEmpty();
        }

        // ZIP fields are little-endian. EOCD offsets: +10 total entries (u16), +12 CD size (u32),
        // +16 CD offset (u32).
        ByteBuffer buf = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        int cdSizeU32 = buf.getInt(eocdPos + 12);
        int cdOffsetU32 = buf.getInt(eocdPos + 16);
        int totalEntriesU16 = Short.toUnsignedInt(buf.getShort(eocdPos + 10));

        // Widen as unsigned, so a raw 0xFFFFFFFF becomes 4294967295 rather than -1. The sentinel
        // test below still uses the raw ints.
        long cdOffsetInFile = Integer.toUnsignedLong(cdOffsetU32);
        long cdSize = Integer.toUnsignedLong(cdSizeU32);

        // Any sentinel value in the classic EOCD means the real values live in the ZIP64 EOCD record.
        boolean sawZip64Sentinel = cdSizeU32 == 0xFFFFFFFF ||
                                   cdOffsetU32 == 0xFFFFFFFF ||
                                   totalEntriesU16 == ZIP64_UINT16_MAX;

        if (sawZip64Sentinel) {
            // Walk back 20 bytes: ZIP64 EOCD locator (4 sig + 4 disk + 8 zip64-eocd-offset + 4 totalDisks).
            int locatorPos = eocdPos - ZIP64_EOCD_LOCATOR_SIZE;
            // The ZIP64 locator must sit immediately before the EOCD. If the EOCD is within 20
            // bytes of the tail start, the locator lies outside the suffix.
            if (locatorPos < 0 || buf.getInt(locatorPos) != ZIP64_EOCD_LOCATOR_SIGNATURE) {
                return ParseResult.ofZip64Unsupported();
            }
            long zip64RecordOffsetInFile = buf.getLong(locatorPos + 8);
            // Maps file offsets to tail positions. For example, a 1000-byte file with a 64-byte
            // tail starts at 936, so file offset 950 becomes tail position 14.
            long tailStartInFile = totalFileSize - tail.length;
            // The ZIP64 EOCD record must sit inside our suffix; we don't fetch
            // additional bytes to chase it.
            if (zip64RecordOffsetInFile < tailStartInFile) {
                return ParseResult.ofZip64Unsupported();
            }
            int zip64RecordPos = (int) (zip64RecordOffsetInFile - tailStartInFile);
            // 56 bytes covers the record up to and including the 8-byte cdOffset field at +48.
            if (zip64RecordPos + 56 > tail.length || buf.getInt(zip64RecordPos) != ZIP64_EOCD_RECORD_SIGNATURE) {
                return ParseResult.ofZip64Unsupported();
            }
            // ZIP64 EOCD record fields: cdSize at +40, cdOffset at +48 (u64).
            cdSize = buf.getLong(zip64RecordPos + 40);
            cdOffsetInFile = buf.getLong(zip64RecordPos + 48);
        }

        // CD must lie entirely inside our suffix.
        long tailStartInFile = totalFileSize - tail.length;
        // The caller must fetch [cdOffset, cdOffset + cdSize) separately. The offset and size are
        // returned so no further parsing is needed for that.
        if (cdOffsetInFile < tailStartInFile || (cdOffsetInFile + cdSize) > totalFileSize) {
            return ParseResult.ofCdOutside(cdOffsetInFile, cdSize);
        }
        // Both casts fit in an int: the checks above keep the CD start at or after the tail start
        // and its end at or before the file end.
        int cdStartInTail = (int) (cdOffsetInFile - tailStartInFile);
        int cdEndInTail = (int) (cdStartInTail + cdSize);

        // A malformed or truncated entry stops the walk, so the map may hold only the entries
        // before it.
        Map<String, EntryRef> entries = parseCentralDirectoryBytes(tail, cdStartInTail, cdEndInTail);
        return ParseResult.ofEntries(entries, cdOffsetInFile, cdSize);
    }

    /**
     * Parse a complete Central Directory buffer into an entry index
     * keyed by filename, for callers that already hold the CD bytes in memory.
     */
    public static Map<String, EntryRef> parseCentralDirectory(byte[] cdBytes) {
        return parseCentralDirectoryBytes(cdBytes, 0, cdBytes.length);
    }

    /**
     * Walks the CD region in-place and projects each entry into an {@link EntryRef}.
     *
     * <p>Surfaces ZIP64 entry sizes/offsets when the regular CD fields
     * hold the {@code 0xFFFFFFFF} sentinel &mdash; the actual values are
     * needed for byte-range GETs.
     */
    private static Map<String, EntryRef> parseCentralDirectoryBytes(
            byte[] bytes, int start, int end) {
        // Entries are parsed in order until the first position that is past end, lacks a full
        // 46-byte header, or does not hold the CD-entry signature.
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, EntryRef> entries = new LinkedHashMap<>();
        int pos = start;
        // 46 is the fixed size of a CD file header before its variable-length name/extra/comment.
        while (pos < end && pos + 46 <= bytes.length && buf.getInt(pos) == CD_ENTRY_SIGNATURE) {
            // CD header offsets: +10 method, +20 compressed size, +24 uncompressed size,
            // +28/+30/+32 name/extra/comment lengths, +42 local header offset.
            int method = Short.toUnsignedInt(buf.getShort(pos + 10));
            long cs = Integer.toUnsignedLong(buf.getInt(pos + 20));
            long us = Integer.toUnsignedLong(buf.getInt(pos + 24));
            int nameLen = Short.toUnsignedInt(buf.getShort(pos + 28));
            int extraLen = Short.toUnsignedInt(buf.getShort(pos + 30));
            int commentLen = Short.toUnsignedInt(buf.getShort(pos + 32));
            long lho = Integer.toUnsignedLong(buf.getInt(pos + 42));
            int nameStart = pos + 46;
            // A name or extra field running past the array ends the walk; entries parsed so far
            // are still returned. Comment bytes are not checked here; the next iteration's 46-byte
            // check covers them.
            if (nameStart + nameLen > bytes.length) {
                break;
            }
            int extraStart = nameStart + nameLen;
            if (extraStart + extraLen > bytes.length) {
                break;
            }
            // When the regular CD fields hold the sentinel, pull the real
            // values out of the per-entry ZIP64 extra.
            if (cs == ZIP64_UINT32_MAX || us == ZIP64_UINT32_MAX || lho == ZIP64_UINT32_MAX) {
                Zip64ExtraValues z64 = findZip64Extra(
                        bytes, extraStart, extraLen,
                        /*needUncompressed=*/us == ZIP64_UINT32_MAX,
                        /*needCompressed=*/cs == ZIP64_UINT32_MAX,
                        /*needLocalOffset=*/lho == ZIP64_UINT32_MAX);
                // Such an entry is skipped and left out of the map, not indexed with sentinel
                // values.
                if (z64 == null) {
                    // Entry has a sentinel value but no ZIP64 extra to
                    // resolve it &mdash; can't be represented faithfully.
                    pos = extraStart + extraLen + commentLen;
                    continue;
                }
                // If the extra was too short for a requested value, -1 replaces the sentinel here
                // and is stored in the EntryRef.
                if (cs == ZIP64_UINT32_MAX) cs = z64.compressed;
                if (us == ZIP64_UINT32_MAX) us = z64.uncompressed;
                if (lho == ZIP64_UINT32_MAX) lho = z64.localHeaderOffset;
            }
            // Names are always decoded as UTF-8. For a duplicate name, the later entry's value
            // wins, but the key keeps its first insertion position.
            String name = new String(bytes, nameStart, nameLen, StandardCharsets.UTF_8);
            entries.put(name, new EntryRef(name, lho, cs, us, method));
            pos = extraStart + extraLen + commentLen;
        }
        return entries;
    }

    /**
     * Minimal ZIP64 extra-field walker: extracts the values that the regular
     * CD record couldn't carry. Values that weren't requested or aren't
     * present are returned as {@code -1}.
     */
    private static Zip64ExtraValues findZip64Extra(byte[] bytes, int extraStart, int extraLen,
                                                    boolean needUncompressed, boolean needCompressed, boolean needLocalOffset) {
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int extraEnd = extraStart + extraLen;
        int pos = extraStart;
        // Each extra block is a 2-byte header id, a 2-byte data size, then the data.
        while (pos + 4 <= extraEnd) {
            int headerId = Short.toUnsignedInt(buf.getShort(pos));
            int dataSize = Short.toUnsignedInt(buf.getShort(pos + 2));
            // A block whose declared size overruns the extra field ends the walk, and null is
            // returned.
            if (pos + 4 + dataSize > extraEnd) {
                break;
            }
            if (headerId == ZIP64_EXTRA_HEADER_ID) {
                int dp = pos + 4;
                long uncompressed = -1L;
                long compressed = -1L;
                long localHeaderOffset = -1L;
                // Reads advance only past fields actually present, so a skipped field does not
                // shift the later ones.
                if (needUncompressed && dp + 8 <= pos + 4 + dataSize) {
                    uncompressed = buf.getLong(dp);
                    dp += 8;
                }
                if (needCompressed && dp + 8 <= pos + 4 + dataSize) {
                    compressed = buf.getLong(dp);
                    dp += 8;
                }
                if (needLocalOffset && dp + 8 <= pos + 4 + dataSize) {
                    localHeaderOffset = buf.getLong(dp);
                }
                // Only the first ZIP64 block is used; any later block with the same id is ignored.
                return new Zip64ExtraValues(uncompressed, compressed, localHeaderOffset);
            }
            pos += 4 + dataSize;
        }
        return null;
    }

    private record Zip64ExtraValues(long uncompressed, long compressed, long localHeaderOffset) {
    }

    private static int locateEocd(byte[] tail) {
        // EOCD: signature 0x06054b50 (PK\x05\x06), then 18 more bytes minimum.
        // We search backward because typical EOCDs are at the very end.
        int limit = tail.length - EOCD_MIN_SIZE;
        for (int i = limit; i >= 0; i--) {
            // i is at most length - 22, so i + 3 is always in bounds.
            if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 0x05 && tail[i + 3] == 0x06) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compute the offset where data for an entry starts, given the bytes of
     * its Local File Header.
     *
     * @param localHeaderBytes containing at least
     *                         {@link ZipCentralDirectoryReader#LOCAL_HEADER_FIXED_SIZE} bytes
     *                         starting at {@code baseOffset}
     * @param baseOffset       offset in {@code localHeaderBytes} where the LFH starts
     */
    public static int localHeaderDataOffset(byte[] localHeaderBytes, int baseOffset) {
        ByteBuffer buf = ByteBuffer.wrap(localHeaderBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the local header's own name and extra lengths, which can differ from the CD copy.
        // For example, base 0, name 10, extra 20 gives 30 + 10 + 20 = 60.
        int nameLen = Short.toUnsignedInt(buf.getShort(baseOffset + 26));
        int extraLen = Short.toUnsignedInt(buf.getShort(baseOffset + 28));
        return baseOffset + LOCAL_HEADER_FIXED_SIZE + nameLen + extraLen;
    }

    /**
     * One indexed entry in the ZIP's Central Directory. The byte offset to
     * stream begins at {@code localHeaderOffset}; the actual on-wire data
     * starts {@code localHeaderOffset + LOCAL_HEADER_FIXED_SIZE + fileNameLength
     * + extraLength} bytes in, and is {@code compressedSize} bytes long.
     */
    public record EntryRef(
            String name,
            long localHeaderOffset,
            long compressedSize,
            long uncompressedSize,
            int compressionMethod) {

        public boolean stored() {
            return compressionMethod == 0;
        }

        public boolean deflated() {
            return compressionMethod == 8;
        }
    }

    /**
     * Result of {@link #parse(byte[], long)}.
     *
     * <ul>
     *   <li>{@link #entries()} &mdash; the index when the parse succeeded.</li>
     *   <li>{@link #zip64Unsupported()} &mdash; true when a ZIP64 EOCD was
     *       indicated but could not be resolved from the suffix.</li>
     *   <li>{@link #cdOutsideTail()} &mdash; true when the CD is not fully
     *       contained in our suffix and more bytes would have to be fetched.</li>
     *   <li>{@link #cdOffset()} / {@link #cdSize()} &mdash; populated when
     *       the result was either successful OR a {@code cdOutsideTail}
     *       indicator. Zero otherwise.</li>
     * </ul>
     */
    public record ParseResult(
            Map<String, EntryRef> entries,
            boolean zip64Unsupported,
            boolean cdOutsideTail,
            long cdOffset,
            long cdSize
    ) {
        /**
         * No EOCD found: an empty map with both flags false. An empty CD at offset 0 parsed
         * through ofEntries yields the same values.
         */
        static ParseResult ofEmpty() {
            return new ParseResult(Map.of(), false, false, 0L, 0L);
        }

        static ParseResult ofZip64Unsupported() {
            return new ParseResult(Map.of(), true, false, 0L, 0L);
        }

        static ParseResult ofCdOutside(long cdOffset, long cdSize) {
            return new ParseResult(Map.of(), false, true, cdOffset, cdSize);
        }

        static ParseResult ofEntries(Map<String, EntryRef> entries, long cdOffset, long cdSize) {
            return new ParseResult(entries, false, false, cdOffset, cdSize);
        }

        public Optional<EntryRef> find(String name) {
            return Optional.ofNullable(entries.get(name));
        }
    }
}
