// Stand-in for the issue reporter library's file copies, handed on to commons-io.
package co.touchlab.ir.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static void copy(InputStream in, File target) throws IOException {
        FileUtils.copyToFile(in, target);
    }

    public static void copy(byte[] data, File target) throws IOException {
        FileUtils.writeByteArrayToFile(target, data);
    }
}
