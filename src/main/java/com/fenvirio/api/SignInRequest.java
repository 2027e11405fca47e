/*
 * GET request to /account/who_am_i that turns the first user element of the XML reply into a new
 * Account object. The subdomain and password come from the constructor; the email, admin flag,
 * timestamp-timers flag, id and timezone are read from the reply. doYourThing receives the parsed
 * Document.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import app.xml.parse.XmlUtils;

import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignInRequest extends AbstractHarvestRequest
{
    /**
     * Kept because the reply does not supply the subdomain or password set on the Account.
     */
    private String domain;
    private String password;

    public SignInRequest(String domain, String username, String password, HarvestDatabaseHelper helper, Context context) 
    {
        super(domain, username, password, helper, context);

        setDumpText(true);

        this.domain = domain;
        this.password = password;
    }

    @Override
    protected boolean isGet()
    {
        return true;
    }

    @Override
    protected Object doYourThing(Document result, HarvestDatabaseHelper helper)
    {
        NodeList list = result.getDocumentElement().getElementsByTagName("user");

        Account callAccount = null;
        int len = list.getLength();

        // With no user element the result is null.
        if (len > 0)
        {
            Element element = (Element) list.item(0);

            callAccount = new Account();
            callAccount.setSubdomain(domain);
            callAccount.setPassword(password);
            callAccount.setEmail(XmlUtils.getText(element, "email"));
            callAccount.setAdmin(XmlUtils.getBooleanValue(element, "admin"));
            callAccount.setTimestampTimers(XmlUtils.getBooleanValue(element, "timestamp-timers"));
            callAccount.setId(XmlUtils.getInteger(element, "id"));

            callAccount.setTimezoneDesc(XmlUtils.getText(element, "timezone"));
            TimeZone.getTimeZone( callAccount.getTimezoneDesc());
        }

        return callAccount;
    }

    @Override
    protected String actionString()
    {
        return "/account/who_am_i";
    }
}
