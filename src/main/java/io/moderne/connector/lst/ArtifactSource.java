package io.moderne.connector.lst;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source of an artifact payload, either as a stream or as a file on disk.
 */
public sealed interface ArtifactSource extends AutoCloseable permits ArtifactSource.OnDisk, ArtifactSource.Streaming {

    /**
     * Release any resources backing this source. For streaming sources this closes the stream;
     * for on-disk sources this deletes the file.
     */
    @Override
    void close();

    /**
     * Close swallows IOException because the interface's close() declares no checked exception.
     */
    record Streaming(InputStream stream) implements ArtifactSource {
        @Override
        public void close() {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * deleteIfExists makes a repeated close, or a close after the file is gone, harmless.
     */
    record OnDisk(Path path) implements ArtifactSource {
        @Override
        public void close() {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }
    }
}
