// Stand-in for the issue reporter library's callback: the parameters sent with a crash report.
package co.touchlab.ir.util;

import android.content.Context;

import co.touchlab.ir.IssueParam;

import java.util.List;

public interface ExceptionCallBack {
    List<IssueParam> exceptionTrigger(Context c);
}
