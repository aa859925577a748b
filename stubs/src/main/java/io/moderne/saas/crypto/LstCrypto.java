// Small stand-in for the maker's io.moderne.saas.crypto library (LstCrypto), written from the
// connector's calls. It is not the real thing.
package io.moderne.saas.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming AES/GCM encryption of LST artifacts with a hex-encoded symmetric key of 16, 24 or 32
 * bytes. Ciphertext layout: a random 12-byte IV, then the GCM ciphertext with its 16-byte tag
 * appended.
 */
public final class LstCrypto {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LstCrypto() {
    }

    /**
     * Throws {@link IllegalArgumentException} unless {@code hexKey} is the hex encoding of a
     * 16, 24 or 32 byte AES key.
     */
    public static void validateKey(String hexKey) {
        parseKey(hexKey);
    }

    /**
     * Encrypts {@code in} to {@code out}, reading {@code in} to its end. Neither stream is closed.
     */
    public static void encrypt(String hexKey, InputStream in, OutputStream out) throws IOException {
        SecretKeySpec key = parseKey(hexKey);
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        out.write(iv);
        // Closing the cipher stream writes the final block and tag; the wrapper keeps out open.
        try (OutputStream cipherOut = new CipherOutputStream(new NonClosingOutputStream(out), cipher)) {
            in.transferTo(cipherOut);
        }
        out.flush();
    }

    /**
     * Decrypts what {@link #encrypt} wrote, reading {@code in} to its end. Neither stream is
     * closed. Throws {@link IOException} when the input is truncated or fails authentication.
     */
    public static void decrypt(String hexKey, InputStream in, OutputStream out) throws IOException {
        SecretKeySpec key = parseKey(hexKey);
        byte[] iv = in.readNBytes(IV_LENGTH);
        if (iv.length < IV_LENGTH) {
            throw new IOException("Encrypted LST is truncated: missing IV");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        // Not closed, because closing would close in; the tag is checked when in reaches its end.
        new CipherInputStream(in, cipher).transferTo(out);
        out.flush();
    }

    private static SecretKeySpec parseKey(String hexKey) {
        if (hexKey == null || hexKey.isBlank()) {
            throw new IllegalArgumentException("Symmetric key is empty");
        }
        String hex = hexKey.strip();
        byte[] bytes;
        try {
            bytes = HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Symmetric key must be hex-encoded (characters 0-9, a-f), with an even number of characters");
        }
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new IllegalArgumentException("Symmetric key must be 16, 24 or 32 bytes (32, 48 or 64 hex characters), but is "
                    + bytes.length + " bytes (" + hex.length() + " hex characters)");
        }
        return new SecretKeySpec(bytes, "AES");
    }

    private static Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot initialise " + TRANSFORMATION, e);
        }
    }

    private static final class NonClosingOutputStream extends OutputStream {
        private final OutputStream delegate;

        NonClosingOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.flush();
        }
    }
}
