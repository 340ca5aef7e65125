/*
 * Frames messages as a 32-byte header plus body, where header bytes 16 to 31 hold the total length
 * as decimal text. readMessage reads both parts through fillBytes and returns them joined in one
 * buffer.
 */
package cmg.tools.ffs.plugins.ussd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class StreamUtil {

    public static ByteBuffer readMessage(InputStream input) throws IOException {
        byte[] header = new byte[32];
        fillBytes(input, header);
        int messageLength = Integer.parseInt(new String(header, 16, 16).trim());
        // The length counts the header too, so a field of 48 leaves a 16-byte body.
        messageLength -= header.length;
        byte[] body = new byte[messageLength];
        fillBytes(input, body);
        ByteBuffer result = ByteBuffer.allocate(header.length + body.length);
        result.put(header);
        result.put(body);
        return result;
    }

    public static void fillBytes(InputStream input, byte[] data) throws IOException {
        int max = data.length;
        // One read may return fewer bytes than asked, so the offset keeps advancing until the
        // array is full.
        for (int current = 0; max != current; current += input.read(data, current, max - current));
    }

    public static void writeMessage(OutputStream output, ByteBuffer data) throws IOException {
        output.write(data.array());
    }
}
