package app.support.helper;

import android.util.Pair;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;

import java.sql.SQLException;

/**
 * The project and task a new timesheet entry starts with.
 */
public class DefaultSelections {

    /**
     * The stored project with this server id and the stored task with this row id, as a favorite
     * row names them. Null when the project is not stored or the lookup fails; the task is null
     * when only it is missing.
     */
    public static Pair<Project, Task> pairFor(int projectId, int taskId) {
        try {
            Project project = HarvestApplication.getDatabaseHelper().getProjectDao().queryForId(projectId);
            if (project == null) {
                return null;
            }
            return Pair.create(project, HarvestApplication.getDatabaseHelper().getTaskDao().queryForId(taskId));
        } catch (SQLException e) {
            HarvestLog.loge(e);
            return null;
        }
    }

    /**
     * The app stores no selection between entries, so this is null and the picker opens.
     */
    public static Pair<Project, Task> saved() {
        return null;
    }
}
