package app.engine.io;

import java.io.InputStream;

/**
 * 流工具：安全关闭输入流（可为 null）。
 */
public final class StreamUtil {

    public static void close(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
