package io.moderne.connector.lst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LST jars as a build publishes them: {@code scm.properties} first, then the LST entries.
 */
public final class LstJars {
    private LstJars() {
    }

    /**
     * A jar for {@code github.com/<path>@main} at {@code change}. {@code fillers} extra entries with
     * long names push the Central Directory and the {@code scm.properties} header out of a 64 KiB tail.
     */
    public static byte[] jar(String path, String change, boolean stored, int fillers) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] scm = ("origin=github.com\npath=" + path + "\nbranch=main\nchange=" + change
                    + "\ncloneUrl=https://github.com/" + path + ".git\n").getBytes(StandardCharsets.UTF_8);
            ZipEntry entry = new ZipEntry("scm.properties");
            if (stored) {
                CRC32 crc = new CRC32();
                crc.update(scm);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(scm.length);
                entry.setCompressedSize(scm.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(scm);
            for (int i = 0; i < fillers; i++) {
                zip.putNextEntry(new ZipEntry("lst/" + "source-file-".repeat(8) + i + ".bin"));
                zip.write(("lst " + i).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("lst/tree.bin"));
            zip.write(change.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Writes {@code content} to {@code file} (creating its folders), modified at {@code modified}. */
    public static Path write(Path file, byte[] content, Instant modified) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            Files.setLastModifiedTime(file, FileTime.from(modified));
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
