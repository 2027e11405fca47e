package api.request;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.TeamMemberStatus;

import app.xml.parse.TeamStatusParser;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * The team's timers and totals from GET /team/status, for the current account. getTeamMembers()
 * holds the result of the last successful fetch, null before one.
 */
public class TeamStatusRequest extends SyncTask {
    private ArrayList<TeamMemberStatus> teamMembers;

    public TeamStatusRequest(Context context) {
        super(currentAccountId(), context);
    }

    private static Long currentAccountId() {
        Account account = HarvestApplication.getCurrentAccount();
        return account != null ? account.getAccountId() : null;
    }

    /**
     * The action the team status screen listens for once a fetch has run.
     */
    public String getAction() {
        return getClass().getName();
    }

    public ArrayList<TeamMemberStatus> getTeamMembers() {
        return teamMembers;
    }

    @Override
    protected String getUrlPath() {
        return "/team/status";
    }

    @Override
    protected Object parseResponse(Object document) {
        teamMembers = new TeamStatusParser((Document) document).parseTeamStatus();
        return teamMembers;
    }
}
