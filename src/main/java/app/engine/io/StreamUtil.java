package app.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具：读完整个输入流；安全关闭输入流（可为 null）。
 */
public final class StreamUtil {

    /** 读到流的末尾（一次 read 可能只给出一部分） */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Stops as soon as read returns no bytes or -1; only the n bytes actually read are copied.
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public static void close(InputStream in) {
        if (in == null) {
            return;
        }
        // Any failure on close is swallowed, so cleanup never throws.
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
