/*
 * Hashes a file with SHA-256 by streaming it through one MessageDigest in 8192-byte chunks, so the
 * file's size does not bound memory, and returns the digest as lowercase hex.
 */
package welterel.update.operations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class UtilHash {

    /**
     * Lowercase hex SHA-256 of the file, as sha256sum prints it.
     */
    public static String generateFileHash(Path path) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            // Wrapping keeps IOException as the method's only checked failure; every Java platform
            // is required to supply SHA-256.
            throw new IOException(ex);
        }
        try (InputStream is = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
