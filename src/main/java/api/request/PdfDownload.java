/*
 * Downloads a file from the API into files/<id>.pdf in the app's internal storage and returns the
 * file's absolute path. isBinaryResponse flags the reply as binary, and parseResponse treats the
 * response object as an InputStream that it copies into the file in 1 KiB chunks. On an
 * IOException it logs and returns null.
 */
package api.request;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfDownload extends SyncTask {
    private String path;
    private File outputFile;

    public PdfDownload(Account account, Context context, String path, int id) {
        super(account, context);
        this.path = path;
        File baseDirectory = new File(context.getFilesDir(), "files");
        baseDirectory.mkdirs();

        outputFile = new File(baseDirectory, id + ".pdf");
    }

    @Override
    boolean isBinaryResponse() {
        return true;
    }

    @Override
    protected String getUrlPath() {
        // The path is whatever follows the first occurrence of the domain in the full URL, so
        // "<domain>/r/7.pdf" yields "/r/7.pdf". If the domain is absent, commons-lang returns an
        // empty string.
        return org.apache.commons.lang3.StringUtils.substringAfter(path, HarvestApplication.domain);
    }

    @Override
    protected String parseResponse(Object obj) {
        try {
            // An existing file is not an error: FileOutputStream truncates it and it is
            // overwritten.
            outputFile.createNewFile();
            InputStream input = (InputStream) obj;
            FileOutputStream output = new FileOutputStream(outputFile);
            try {
                int bytesRead = 0;
                byte[] buffer = new byte[1024];

                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // Only the output stream is closed here; the input stream is left to its owner.
                output.close();
            }
            HarvestLog.logi(">>> return : " + outputFile.getAbsolutePath());
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            HarvestLog.loge(e);
            return null;
        }
    }
}
