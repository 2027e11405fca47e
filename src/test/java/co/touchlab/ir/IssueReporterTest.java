package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.fenvirio.R;
import com.fenvirio.util.HarvestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The older screens' Report Issue job: the user's text and the action log land in one report folder. */
@RunWith(RobolectricTestRunner.class)
public class IssueReporterTest {

    @Test
    public void aReportWritesItsDataFileWithTheUsersTextAndTheActionLog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        button.setOnClickListener(new UserActionLog.OnClickListener("syncButton") {
            @Override
            public void onClickLogged(View view) {
            }
        });
        button.performClick();

        HarvestUtils.reportIssue(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.issueText)).setText("The week total is wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        File[] reports = new File(activity.getFilesDir(), "issues").listFiles();
        assertEquals(1, reports.length);
        String data = new String(Files.readAllBytes(new File(reports[0], "report.data").toPath()), StandardCharsets.UTF_8);
        assertTrue(data, data.contains("The week total is wrong"));
        File[] logs = reports[0].listFiles((dir, name) -> name.startsWith("log."));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("View 'syncButton' clicked"));
    }
}
