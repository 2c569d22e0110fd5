/*
 * Loads a whole file into memory at once; a missing or unreadable file throws IOException to the
 * caller.
 */
package codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileBytesReader {
    /**
     * The whole file at path.
     */
    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
