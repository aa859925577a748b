package io.moderne.connector.lst.streaming;

import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.LstArtifact;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Streaming ingest pipeline: walks a JAR via {@link ZipInputStream}, parses
 * {@code scm.properties} as the describe response, and writes the encrypted
 * artifact to a caller-supplied {@link OutputStream}.
 *
 * <p>{@link #streamEncryptedLst(LstArtifact, String, OutputStream, java.util.function.Function)}
 * opens the inbound artifact exactly once. Every byte read from the source is
 * teed into a spool file; once {@code scm.properties} has been parsed the rest
 * of the source is drained through the tee and the spooled artifact is
 * encrypted into {@code encryptedSink}.
 */
@Slf4j
public class StreamingArtifactPipeline {

    private static final String SCM_PROPERTIES = "scm.properties";

    /**
     * Result of a streaming ingest. {@code description} is the parsed
     * {@code scm.properties} response, {@code transmitted} tells whether the
     * encrypted artifact was written to the sink, and {@code encryptedBytes}
     * is the number of bytes written to it.
     */
    public record StreamResult(DescribeLstArtifactResponse description,
                               boolean transmitted,
                               long encryptedBytes) {
    }

    /**
     * Streams an artifact end-to-end: opens the inbound stream once, parses
     * {@code scm.properties} from inside the zip and writes the encrypted
     * artifact into {@code encryptedSink}.
     *
     * @param artifact           descriptor of the source artifact.
     * @param cipherKeyHex       encryption key as hex.
     * @param encryptedSink      caller-owned destination, written to from
     *                           a {@code boundedElastic} thread and closed
     *                           when the pipeline ends.
     * @param sourceStreamOpener supplies the inbound zip stream.
     */
    public Mono<StreamResult> streamEncryptedLst(LstArtifact artifact,
                                                 String cipherKeyHex,
                                                 OutputStream encryptedSink,
                                                 Function<LstArtifact, Mono<InputStream>> sourceStreamOpener) {
        // runPipeline blocks on I/O, so it runs on boundedElastic. The source stream is closed
        // however the pipeline ends.
        return sourceStreamOpener.apply(artifact)
                .publishOn(Schedulers.boundedElastic())
                .flatMap(sourceStream ->
                        Mono.fromCallable(() -> runPipeline(artifact, cipherKeyHex, encryptedSink, sourceStream))
                                .doFinally(s -> closeQuietly(sourceStream))
                );
    }

    /**
     * File-source variant of {@link #streamEncryptedLst}. Two-pass: opens
     * the JAR twice — once to pull {@code scm.properties}, once to flow
     * bytes through the cipher.
     */
    public StreamResult streamEncryptedLstFromFile(LstArtifact artifact,
                                                   String cipherKeyHex,
                                                   OutputStream encryptedSink,
                                                   java.nio.file.Path jarFile) throws IOException {
        // A missing scm.properties throws here, before any byte reaches the sink.
        DescribeLstArtifactResponse description = peekScmProperties(artifact, jarFile);

        CountingOutputStream countingSink = new CountingOutputStream(encryptedSink);
        // The whole file is encrypted, scm.properties included.
        try (InputStream in = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(jarFile), 64 * 1024)) {
            io.moderne.saas.crypto.LstCrypto.encrypt(cipherKeyHex, in, countingSink);
        }
        // The count is ciphertext bytes, because the counter wraps the sink that encrypt writes
        // to.
        return new StreamResult(description, true, countingSink.count());
    }

    private static DescribeLstArtifactResponse peekScmProperties(LstArtifact artifact,
                                                                 java.nio.file.Path jarFile) throws IOException {
        try (InputStream in = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(jarFile), 64 * 1024);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            // Entries are visited in local-header order, and the first one named exactly
            // scm.properties wins.
            while ((entry = zis.getNextEntry()) != null) {
                if (SCM_PROPERTIES.equals(entry.getName())) {
                    return ScmPropertiesParser.parse(zis);
                }
                zis.closeEntry();
            }
        }
        throw new IOException("scm.properties not found in " + artifact.location());
    }

    private StreamResult runPipeline(LstArtifact artifact,
                                     String cipherKeyHex,
                                     OutputStream encryptedSink,
                                     InputStream sourceStream) throws IOException {
        // The counter sits between the cipher and the caller's sink, so encryptedBytes reflects
        // ciphertext only.
        CountingOutputStream countingSink = new CountingOutputStream(encryptedSink);

        // Spools the source bytes and only encrypts them into the sink once
        // scm.properties has been found.
        PassThroughEncryptingOutputStream encryptingOut =
                new PassThroughEncryptingOutputStream(cipherKeyHex, countingSink);

        // TeeInputStream forwards every byte read by ZipInputStream into
        // encryptingOut so the same octets reach both the metadata parser
        // and the spool.
        TeeInputStream tee = new TeeInputStream(sourceStream, encryptingOut);

        DescribeLstArtifactResponse description = null;
        boolean transmitted = false;
        // Closing zis closes the tee and therefore sourceStream. The doFinally close in
        // streamEncryptedLst then repeats this quietly.
        try (ZipInputStream zis = new ZipInputStream(tee)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (SCM_PROPERTIES.equals(entry.getName())) {
                    // Parse scm.properties without closing the zip stream, then
                    // read the remaining entries and source bytes so the whole
                    // artifact passes through the tee before it is encrypted.
                    description = ScmPropertiesParser.parse(nonClosing(zis));
                    // This order is required. Finishing before both drains would encrypt only the
                    // bytes read so far and produce a truncated artifact.
                    zis.closeEntry();
                    drainRest(zis);
                    // ZipInputStream stops at the central directory, so the directory and any
                    // trailing bytes reach the spool only through this read.
                    drainSourceThroughTee(tee);
                    encryptingOut.finish();
                    // Set before returning so that the finally block does not abort the spool that
                    // was just encrypted.
                    transmitted = true;
                    return new StreamResult(description, true, countingSink.count());
                }
                zis.closeEntry();
            }
            throw new IOException("scm.properties not found in " + artifact.location());
        } finally {
            // On a missing entry or any exception the spool is discarded and no ciphertext is
            // written.
            if (!transmitted) {
                encryptingOut.abort();
            }
            // The sink is closed on success and failure alike.
            closeQuietly(encryptedSink);
        }
    }

    /**
     * Reads any bytes left in the source after the zip entries through the
     * {@link TeeInputStream} so they reach the spool before
     * {@link PassThroughEncryptingOutputStream#finish} encrypts it.
     */
    private static void drainSourceThroughTee(InputStream tee) throws IOException {
        byte[] buf = new byte[8192];
        while (tee.read(buf) != -1) {
            // Discard bytes — the side effect of running them through the
            // TeeInputStream is what we care about.
        }
    }

    /**
     * The first loop reads whatever remains of the current entry, if any. After closeEntry it
     * returns -1 at once.
     */
    private static void drainRest(ZipInputStream zis) throws IOException {
        byte[] buf = new byte[8192];
        while (zis.read(buf) != -1) {
            // Discard — reading drives the bytes through the tee.
        }
        // Read every remaining entry so its bytes pass through the tee.
        ZipEntry entry;
        // getNextEntry returns null once the central directory is reached.
        while ((entry = zis.getNextEntry()) != null) {
            while (zis.read(buf) != -1) {
                // Discard.
            }
            zis.closeEntry();
            ZipEntry e = entry;
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // Best-effort.
        }
    }

    /**
     * Returns a view of the input stream whose {@code close()} leaves the
     * underlying stream open, so the zip cursor can still be advanced past
     * scm.properties afterwards.
     */
    private static InputStream nonClosing(InputStream in) {
        // Only the read methods are forwarded. Other methods keep the InputStream defaults, so
        // skip still reads through read.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public void close() {
                // Intentionally empty — the parent controls the underlying stream lifecycle.
            }
        };
    }

    /**
     * Forwards every byte read from {@link #source} to {@link #sink} so the
     * sink sees the exact octet sequence ZipInputStream consumed. The sink is
     * flushed at end of stream. Closing this input stream does NOT close
     * {@link #sink}.
     */
    static final class TeeInputStream extends InputStream {
        private final InputStream source;
        private final OutputStream sink;

        TeeInputStream(InputStream source, OutputStream sink) {
            this.source = source;
            this.sink = sink;
        }

        @Override
        public int read() throws IOException {
            // A byte is written to the sink only after the source has returned it, so the sink
            // order matches the read order exactly.
            int b = source.read();
            if (b != -1) {
                sink.write(b);
            } else {
                sink.flush();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = source.read(b, off, len);
            // A read of 0 bytes writes nothing. End of stream only flushes.
            if (n > 0) {
                sink.write(b, off, n);
            } else if (n == -1) {
                sink.flush();
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Only the source is closed; the sink is owned by the caller.
            source.close();
        }
    }

    /**
     * Lazy LST encryption sink. Spools all written bytes to a temp file and,
     * on {@link #finish()}, encrypts the spooled file into
     * {@code encryptedOut}, so the sink receives the complete encrypted blob
     * only once the source has been read. {@link #abort()} and
     * {@link #close()} without {@code finish()} discard the spool.
     */
    static final class PassThroughEncryptingOutputStream extends OutputStream {
        private final String hexKey;
        private final OutputStream encryptedOut;
        private final Path spoolFile;
        private final OutputStream spoolOut;
        private boolean finished;
        private boolean aborted;
        private boolean closed;

        PassThroughEncryptingOutputStream(String hexKey, OutputStream encryptedOut) throws IOException {
            this.hexKey = hexKey;
            this.encryptedOut = encryptedOut;
            // The whole plaintext artifact is held in a temp file, so disk use equals the artifact
            // size until finish or abort deletes it.
            this.spoolFile = java.nio.file.Files.createTempFile("lst-spool-", ".bin");
            this.spoolOut = new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(spoolFile));
        }

        @Override
        public void write(int b) throws IOException {
            // Writes after finish or abort are dropped silently rather than failing.
            if (aborted || finished) return;
            spoolOut.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (aborted || finished) return;
            spoolOut.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Spool is closed+flushed by finish(); flushing here is a no-op.
        }

        /**
         * Calling this again, or after abort, does nothing. The spool is deleted even if
         * encryption throws.
         */
        void finish() throws IOException {
            if (finished || aborted) {
                return;
            }
            finished = true;
            try {
                // The spool must be closed before it is reopened for reading, so that buffered
                // bytes are on disk.
                spoolOut.close();
                try (InputStream fis = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(spoolFile))) {
                    io.moderne.saas.crypto.LstCrypto.encrypt(hexKey, fis, encryptedOut);
                }
            } finally {
                deleteSpool();
            }
        }

        /**
         * Does nothing after finish, and never writes to encryptedOut.
         */
        void abort() {
            if (finished) {
                return;
            }
            aborted = true;
            closeQuietly(spoolOut);
            deleteSpool();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // After finish or abort, close only marks the stream closed.
            if (!finished && !aborted) {
                // finish() wasn't called: discard the spool without encrypting.
                closeQuietly(spoolOut);
                deleteSpool();
            }
        }

        private void deleteSpool() {
            try {
                java.nio.file.Files.deleteIfExists(spoolFile);
            } catch (IOException e) {
                // A failed delete is logged, not thrown, so it cannot mask an exception from
                // finish or the pipeline.
                log.warn("Failed to delete LST spool file {}", spoolFile, e);
            }
        }
    }

    /**
     * OutputStream adapter that counts the bytes written to its delegate.
     */
    static final class CountingOutputStream extends OutputStream {
        private final OutputStream delegate;
        private long count;

        CountingOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        long count() {
            return count;
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
            // The count rises only after the delegate write returns, so a failed write is not
            // counted.
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing this stream also closes the delegate.
            delegate.close();
        }
    }
}
