/*
 * Reads the whole input stream into an in-memory buffer during construction, so getByteArray can
 * hand out the bytes any number of times, each call returning a new array. The input stays open
 * until close is called.
 */
package common.lib.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream once into memory, so it can be read again as often as needed.
 */
public class CopyInputStream {

    private final InputStream input;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    public CopyInputStream(InputStream input) {
        this.input = input;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1)
                copy.write(buffer, 0, read);
        } catch (IOException e) {
            // A read error is logged and keeps the bytes read so far, so the constructor doesn't
            // pass the IOException on.
            Util.showStackTrace(e.getMessage(), true);
        }
    }

    public byte[] getByteArray() {
        return copy.toByteArray();
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            Util.showStackTrace(e.getMessage(), false);
        }
    }
}
