/*
 * Builds one TeamMemberStatus for each timer element found anywhere under the document root. It
 * reads user, project, notes, timer start and hours from the element's day-entry child, and four
 * hour totals from its summary-totals child. The parser keeps the document it was given, and each
 * call returns a new list in document order.
 */
package app.xml.parse;

import com.fenvirio.models.TeamMemberStatus;
import com.fenvirio.models.TeamStatusMemberHoursSummary;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TeamStatusParser {

    private Document document;

    public TeamStatusParser(Document doc) {
        this.document = doc;
    }

    public ArrayList<TeamMemberStatus> parseTeamStatus() {
        ArrayList<TeamMemberStatus> memberStatuses = new ArrayList<TeamMemberStatus>();
        NodeList children = document.getDocumentElement().getElementsByTagName("timer");

        for (int i=0; i<children.getLength(); i++) {
            Element el = (Element) children.item(i);
            // findElement returns the first matching descendant and tries the underscored tag when
            // the dashed one is absent.
            Element dayEntry = XmlUtils.findElement(el, "day-entry");
            String avatarURLStr = XmlUtils.getText(dayEntry, "avatar-url");
            String userName = XmlUtils.getText(dayEntry, "user-name");
            String projectName = XmlUtils.getText(dayEntry, "project-name");
            String notes = XmlUtils.getText(dayEntry, "notes");
            String startedTimerAt = XmlUtils.getText(dayEntry, "timer-started-at");
            float hours = XmlUtils.getFloat(dayEntry, "hours");
            // user-id and every float tag must be present and not nil: the getters return null
            // otherwise, and unboxing that null into int or float throws.
            int userId = XmlUtils.getInteger(dayEntry, "user-id");

            Element summary = XmlUtils.findElement(el, "summary-totals");
            float hoursToday = XmlUtils.getFloat(summary, "hours-today");
            float hoursWeek = XmlUtils.getFloat(summary, "hours-this-week");
            float hoursYesterday = XmlUtils.getFloat(summary, "hours-yesterday");
            float hoursLastWeek = XmlUtils.getFloat(summary, "hours-last-week");

            TeamStatusMemberHoursSummary memberSummary = new TeamStatusMemberHoursSummary(hoursLastWeek, hoursWeek, hoursToday, hoursYesterday);
            TeamMemberStatus status = new TeamMemberStatus(userName, projectName, hours, notes, startedTimerAt, avatarURLStr, userId, memberSummary);

            memberStatuses.add(status);
        }

        return memberStatuses;
    }

}
