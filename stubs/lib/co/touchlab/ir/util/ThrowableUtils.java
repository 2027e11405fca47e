// Stand-in for the issue reporter library's crash hash: the same exception type thrown at the same
// places gives the same hash, whatever its message.
package co.touchlab.ir.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ThrowableUtils {
    public static String hashThrowable(Throwable throwable) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                digest.update(t.getClass().getName().getBytes(StandardCharsets.UTF_8));
                for (StackTraceElement frame : t.getStackTrace()) {
                    digest.update(frame.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
