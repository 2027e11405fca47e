// Stand-in for the issue reporter library's upload to its reporting service, which is not rebuilt:
// a report folder stays where it was made, in the app's files, and nothing is sent to any server.
// The status check answers that there is nothing to do.
package co.touchlab.ir.process;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class UploadManagerService {
    public static InputStream callServerWithPayload(String method, byte[] body) {
        return new ByteArrayInputStream(new byte[0]);
    }

    public static void callMe(Context context, File issueDir) {
        Log.i("IssueReporter", "Report kept in " + issueDir);
    }
}
