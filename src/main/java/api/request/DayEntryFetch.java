/*
 * Fetches a single time entry by its numeric id and turns the XML reply into a DayEntry. It fills
 * SyncTask's two abstract hooks: the request path /daily/show/<id>, and a parser that walks the
 * response Document from its root to an add element and then to a day_entry element. A missing
 * element, or a SQLException while parsing, makes the result null instead of raising an error.
 */
package api.request;

import android.content.Context;

import app.error.BaseApiException;
import app.xml.parse.EntryXmlParser;
import app.xml.parse.XmlUtils;

import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DayEntryFetch extends SyncTask {
    private int entryId;

    public DayEntryFetch(Account account, Context context, int entryId) {
        super(account, context);
        this.entryId = entryId;
    }

    /**
     * Both lookups use XmlUtils.findElement on the element just found, so day_entry must sit
     * inside add under the root. A SQLException from the parser is logged and swallowed.
     */
    private DayEntry parseAddedEntry(Document document) {
        Element dailyElement = document.getDocumentElement();

        Element addElement = XmlUtils.findElement(dailyElement, "add");

        if (addElement != null) {
            Element dayElement = XmlUtils.findElement(addElement, "day_entry");

            if (dayElement != null) {
                try {
                    return EntryXmlParser.parseDayEntry(dayElement);
                } catch (SQLException e) {
                    HarvestLog.loge(e);
                }
            }
        }

        return null;
    }

    protected String getUrlPath() {
        return "/daily/show/" + entryId;
    }

    @Override
    protected DayEntry parseResponse(Object obj) throws BaseApiException {
        // The cast assumes the response object is a DOM Document; any other type throws
        // ClassCastException here.
        return parseAddedEntry((Document) obj);
    }
}
