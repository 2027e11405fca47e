// Stand-in for the issue reporter library's crash handler: an uncaught exception is sent as an
// issue report, with the parameters the callback gives, before the handler that was in place
// before takes it.
package co.touchlab.ir.process;

import android.content.Context;

import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.util.ExceptionCallBack;

public class AppMonitorDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final ExceptionCallBack callBack;
    private final Thread.UncaughtExceptionHandler previous;

    private AppMonitorDefaultExceptionHandler(Context context, ExceptionCallBack callBack, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.callBack = callBack;
        this.previous = previous;
    }

    /**
     * A later call replaces the earlier one's context and callback instead of stacking on it.
     */
    public static synchronized void replaceExceptionHandler(Context context, ExceptionCallBack callBack) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler previous = current instanceof AppMonitorDefaultExceptionHandler
                ? ((AppMonitorDefaultExceptionHandler) current).previous : current;
        Thread.setDefaultUncaughtExceptionHandler(new AppMonitorDefaultExceptionHandler(context, callBack, previous));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            IssueReporter.sendMemLoggerReport(context, "Uncaught exception in " + thread.getName(), throwable,
                    callBack.exceptionTrigger(context));
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
