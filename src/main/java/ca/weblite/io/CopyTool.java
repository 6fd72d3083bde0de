package ca.weblite.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyTool {

    /**
     * Copies everything from the input stream to the output stream, then
     * closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ( (len = in.read(buf)) != -1 ){
                out.write(buf, 0, len);
            }
        } finally {
            // The nested finally closes out even when closing in throws; the first close failure
            // still propagates to the caller.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
