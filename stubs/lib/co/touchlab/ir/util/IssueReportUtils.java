// Stand-in for the issue reporter library's report folders: files/issues/<id>/report.data.
package co.touchlab.ir.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Returns each File whether or not it was made on disk.
 */
public class IssueReportUtils {
    public static File createIssueDirectory(Context context, String id) {
        File dir = new File(new File(context.getFilesDir(), "issues"), id);
        dir.mkdirs();
        return dir;
    }

    public static File createIssueReportDataFile(File issueDir) throws IOException {
        File file = new File(issueDir, "report.data");
        file.createNewFile();
        return file;
    }
}
