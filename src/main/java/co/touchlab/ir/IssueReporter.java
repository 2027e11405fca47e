/*
 * Stages attachment files (database copies, view screenshots, log text) in an "irfiles" directory
 * under the app's files directory, then bundles them into a per-report directory with a serialized
 * issue report and hands that directory to UploadManagerService. saveFile is the one writer into
 * the staging directory: saveDatabase and saveBitmap route through it, and so does the log text in
 * sendIssueReport, and each call may also purge staged files older than MAX_FILE_AGE.
 * sendIssueReport moves the staged files into the new report directory, so only attachments saved
 * before a report is sent travel with it. checkStatus sends app and device details to the server,
 * stores any returned mode in Prefs and returns a download id, which checkStatusPromptDownload
 * turns into an optional update dialog. Failures are logged through InternalLog, not thrown.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class will record screenshots, database copies and other files that could be helpful when we get a crash or
 * some user or internal event happens.
 * <p/>
 * Files can be kept a couple ways. Use saveFile with timestamp if you want to keep a separate copy each time.
 * When timestamp is false, data will be overwritten when an identical filename is used.
 * <p/>
 * All this data will be attached to the next issue report that is sent.
 */
public class IssueReporter
{
    /**
     * Time in milliseconds of the last stale-file sweep, shared by every saveFile call and written
     * only inside that synchronized method; starting at 0 makes the first save always sweep.
     */
    private static long lastFileCheck = 0;


    //This is how long any stand-alone files sent to the API live.
    public static final int MAX_FILE_AGE = 90 * 1000;
    /**
     * Throttles sweeps: after a sweep at 0 ms, a save at 5000 ms skips the sweep and one at 12000
     * ms runs it, deleting staged files last modified more than 90000 ms earlier.
     */
    public static final int CHECK_STALE_FILES_INTERVAL = 10 * 1000;

    /**
     * Store files related to an issue.
     */
    public static synchronized void saveFile(Context context, InputStream file, String filename, String extension, boolean timestamp)
    {
        try
        {
            File irFilesDir = findIrFilesDir(context);

            long nowMil = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();
            // Name is filename.stamp.extension; with timestamp false the stamp is 0, so saving
            // "main" as "db" twice writes "main.0.db" both times and the second overwrites the
            // first, while timestamp true gives each save its own millisecond stamp.
            sb.append(filename).append(".").append(timestamp ? nowMil : 0).append(".").append(extension);

            File saveFileObj = new File(irFilesDir, sb.toString());

            // The caller still owns the input stream; saveDatabase and saveBitmap close theirs
            // after this returns.
            IOUtils.copy(file, saveFileObj);

            // The sweep runs after the copy, and the new file's modification time is fresh, so the
            // file just saved is never old enough to be deleted by this pass.
            if(nowMil - lastFileCheck > CHECK_STALE_FILES_INTERVAL)
            {
                lastFileCheck = nowMil;
                File[] files = irFilesDir.listFiles();
                for (File file1 : files)
                {
                    if((nowMil - file1.lastModified()) > MAX_FILE_AGE)
                    {
                        file1.delete();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so callers get no error signal from this
            // method.
            InternalLog.logExecption(e);
        }
    }

    /**
     * Copy database to files directory and store with data
     */
    public static boolean saveDatabase(Context context, String databaseName, boolean timestamp)
    {
        FileInputStream inp = null;
        try
        {
            // A missing database makes the FileInputStream constructor throw, which returns false;
            // otherwise true is returned once saveFile returns, since saveFile reports its own
            // failures only to the log.
            File dbFile = context.getDatabasePath(databaseName);
            inp = new FileInputStream(dbFile);

            saveFile(context, inp, databaseName, "db", timestamp);

            return true;
        }
        catch (Exception e)
        {
            InternalLog.logExecption(e);
            return false;
        }
        finally
        {
            // Closes the database stream whether or not the copy succeeded.
            try
            {
                if(inp != null)
                    inp.close();
            }
            catch (Exception e)
            {
                InternalLog.logExecption(e);
                return false;
            }
        }
    }

    /**
     * Saves a screenshot of the activity's content view with the issue files.
     */
    public static void saveScreenshot(Activity activity, String name, boolean lossless, boolean timestamp)
    {
        View vdecorView = activity.getWindow().getDecorView();
        // Capturing the content container means window decoration outside it is not in the
        // screenshot.
        View resultView = vdecorView.findViewById(android.R.id.content);

        saveViewScreenshot(activity, name, lossless, timestamp, resultView);
    }

    public static void saveViewScreenshot(Context context, String name, boolean lossless, boolean timestamp, View view)
    {
        // An already-enabled drawing cache is used as is; otherwise a cache is built just for this
        // capture and destroyed afterwards, so the view's cache state is left as it was.
        boolean drawingCacheEnabled = view.isDrawingCacheEnabled();
        if(drawingCacheEnabled)
        {
            Bitmap b = view.getDrawingCache();
            saveBitmap(context, b, name, lossless, timestamp);
        }
        else
        {
            view.buildDrawingCache();
            Bitmap b = view.getDrawingCache();
            saveBitmap(context, b, name, lossless, timestamp);
            view.destroyDrawingCache();
        }
    }

    public static void saveBitmap(Context context, Bitmap b, String name, boolean lossless, boolean timestamp)
    {
        File tempFile = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            // The bitmap is first compressed into a cache-directory temp file named by the current
            // milliseconds, then re-read through saveFile so it gets the same naming and
            // stale-file handling as other attachments; PNG ignores the quality value, JPEG uses
            // 90.
            tempFile = new File(context.getCacheDir(), System.currentTimeMillis() + (lossless ? ".png" : ".jpg"));
            fileOutputStream = new FileOutputStream(tempFile);
            if(lossless)
                b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            else
                b.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

            // Closing before reading back ensures every compressed byte is in the temp file.
            fileOutputStream.close();

            FileInputStream inputStream = new FileInputStream(tempFile);
            saveFile(context, inputStream, name, lossless ? "png" : "jpg", timestamp);
            inputStream.close();

            tempFile.delete();
        }
        catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
        finally
        {
            try
            {
                if(fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch (Exception e)
            {
                InternalLog.logExecption(e);
            }
            // Runs on failure too, so a half-written temp file does not stay in the cache
            // directory.
            if(tempFile != null)
                tempFile.delete();
        }
    }

    /**
     * Creates the staging directory on demand, so callers never need to set it up first.
     */
    private static File findIrFilesDir(Context context)
    {
        File irFilesDir = new File(context.getFilesDir(), "irfiles");
        if(!irFilesDir.exists())
            irFilesDir.mkdirs();
        return irFilesDir;
    }

    public static synchronized String checkStatus(Context context, IssueParam... params)
    {
        return checkStatus(context, buildParamList(params));
    }

    /**
     * Copies varargs into a list so each varargs overload can delegate to its list form.
     */
    private static ArrayList<IssueParam> buildParamList(IssueParam[] params)
    {
        ArrayList<IssueParam> paramsList = new ArrayList<IssueParam>(params.length);
        for (IssueParam param : params)
        {
            paramsList.add(param);
        }
        return paramsList;
    }

    /**
     * Builds an AppStatusCheckTO with package name, versionCode, device and locale details and the
     * given params, sends it as "checkAppStatus" and parses the reply; returns the download id, or
     * null when the reply has none or any step throws.
     */
    public static synchronized String checkStatus(Context context, List<IssueParam> params)
    {
        try
        {
            Appdebug.AppStatusCheckTO.Builder builder = Appdebug.AppStatusCheckTO.newBuilder();
            String packageName = context.getPackageName();
            PackageInfo pinfo = loadPackageInfo(context);
            builder.setPackageName(packageName)
                   .setVersion(pinfo.versionCode);

            // These are human-readable display names such as "English", not locale or zone codes.
            builder.setLanguage(Locale.getDefault().getDisplayLanguage());
            builder.setTimeZone(TimeZone.getDefault().getDisplayName());
            builder.setBuildProduct(Build.PRODUCT);
            builder.setBuildManu(Build.MANUFACTURER);
            builder.setBuildVersion(Build.VERSION.RELEASE);
            builder.setBuildSdk(Build.VERSION.SDK_INT);
            if(params != null)
            {
                for (IssueParam param : params)
                {
                    builder.addIssueParams(Appdebug.IssueParam.newBuilder().setName(param.getName()).setValue(param.getValue()).build());
                }
            }

            InputStream inputStream = UploadManagerService.callServerWithPayload("checkAppStatus", builder.build().toByteArray());

            Appdebug.AppStatusCheckReturnTO appStatusCheckReturnTO = Appdebug.AppStatusCheckReturnTO.parseFrom(inputStream);

            if(appStatusCheckReturnTO.hasMode())
            {
                // The mode is stored as its enum constant name.
                Prefs.setMode(context, appStatusCheckReturnTO.getMode().name());
            }

            if(appStatusCheckReturnTO.hasApkDownloadId())
            {
                return appStatusCheckReturnTO.getApkDownloadId();
            }

            return null;
        }
        catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
        return null;
    }

    public static synchronized AlertDialog checkStatusPromptDownload(String downloadPrompt, final Context context, IssueParam... params)
    {
        return checkStatusPromptDownload(downloadPrompt, context, buildParamList(params));
    }

    public static synchronized AlertDialog checkStatusPromptDownload(String downloadPrompt, final Context context, List<IssueParam> params)
    {

        // A null id, meaning no download or a failed check, leads straight to a null return with
        // no dialog.
        final String downloadId = checkStatus(context, params);

        AlertDialog res = null;
        if(downloadId != null)
        {
            final PackageInfo pinfo = loadPackageInfo(context);
            // The suppression flag is checked for the currently installed versionCode, the same
            // value the Never button records, so a newer app version can be prompted again.
            if(!Prefs.neverCheckForVersion(context, pinfo.versionCode))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("New Download Version");
                builder.setMessage(downloadPrompt);
                builder.setPositiveButton("Download", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // The server's download id is appended to a fixed address and opened with
                        // an ACTION_VIEW intent.
                        String url = "https://touchtrack.example/irdownload/" + downloadId;

                        Uri myUrl = Uri.parse(url);
                        Intent update = new Intent(Intent.ACTION_VIEW).setData(myUrl);
                        context.startActivity(update);
                    }
                });
                builder.setNeutralButton("Later", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Never", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Records the Never choice against this versionCode so later checks for
                        // the same version return no dialog.
                        Prefs.setNeverCheckForVersion(context, pinfo.versionCode, true);
                    }
                });
                // The dialog is only created; the caller must show it.
                res = builder.create();
            }
        }
        return res;
    }

    public static synchronized void sendMemLoggerReport(Context context, String description, Throwable throwable, IssueParam... params)
    {
        sendMemLoggerReport(context, description, throwable, buildParamList(params));
    }

    public static synchronized void sendMemLoggerReport(Context context, String description, Throwable throwable, List<IssueParam> params
    )
    {
        String packageName = context.getPackageName();
        // When package info cannot be loaded nothing is sent.
        PackageInfo pinfo = loadPackageInfo(context);
        if(pinfo != null)
        {
            String stackTrace = null;
            String stackHash = null;
            if(throwable != null)
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // Renders the full stack trace into a string, while ThrowableUtils supplies a
                // separate hash of the throwable; both stay null without a throwable.
                throwable.printStackTrace(pw);
                pw.close();
                stackTrace = sw.toString();
                stackHash = ThrowableUtils.hashThrowable(throwable);
            }

            sendIssueReport(context, packageName, pinfo.versionCode, description, stackTrace, stackHash, MemLog.getInstance().toString(), params);
        }
    }

    public static synchronized void sendIssueReport(Context context, String packageName, Integer version, String description,
                                                    String stackTrace, String stackHash, String logtrace, List<IssueParam> params)
    {
        try
        {
            // The same random id names the report and its directory.
            UUID issueId = UUID.randomUUID();

            Appdebug.IssueReportTO.Builder builder = Appdebug.IssueReportTO.newBuilder();
            builder.setReportId(issueId.toString()).setPackageName(packageName).setVersion(version);

            if (description != null)
            {
                builder.setDescription(description);
            }
            if (stackTrace != null)
            {
                builder.setStackTrace(stackTrace);
            }
            if (stackHash != null)
            {
                builder.setStackHash(stackHash);
            }

            // The log text is staged as a timestamped file before the move below, which is why it
            // ends up inside this report's directory.
            if (logtrace != null)
                saveFile(context, new ByteArrayInputStream(logtrace.getBytes()), "log", "log", true);

            builder.setLanguage(Locale.getDefault().getDisplayLanguage());
            builder.setTimeZone(TimeZone.getDefault().getDisplayName());
            builder.setBuildProduct(Build.PRODUCT);
            builder.setBuildManu(Build.MANUFACTURER);
            builder.setBuildVersion(Build.VERSION.RELEASE);
            builder.setBuildSdk(Build.VERSION.SDK_INT);
            if(params != null)
            {
                for (IssueParam param : params)
                {
                    builder.addIssueParams(Appdebug.IssueParam.newBuilder().setName(param.getName()).setValue(param.getValue()).build());
                }
            }

            File issueReportDir = IssueReportUtils.createIssueDirectory(context, issueId.toString());
            File irDataFile = IssueReportUtils.createIssueReportDataFile(issueReportDir);

            Appdebug.IssueReportTO irto = builder.build();
            //Move over all the files

            File[] moveAllFiles = findIrFilesDir(context).listFiles();
            // Moving by rename takes staged files out of the staging directory, so the next report
            // starts without them.
            for (File moveAllFile : moveAllFiles)
            {
                moveAllFile.renameTo(new File(issueReportDir, moveAllFile.getName()));
            }

            // The report data is written only after the attachments are moved, and the upload
            // service is handed the finished directory last.
            byte[] reportByteArray = irto.toByteArray();
            IOUtils.copy(reportByteArray, irDataFile);

            UploadManagerService.callMe(context, issueReportDir);
        }
        catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
    }

    /**
     * Returns null when the package lookup fails; flag 0 requests no extra package details.
     */
    private static PackageInfo loadPackageInfo(Context context)
    {
        PackageInfo pinfo = null;
        try
        {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            InternalLog.logExecption(e);
            InternalLog.log("Failed sending report");
        }
        return pinfo;
    }
}
