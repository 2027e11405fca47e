package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.data.Account;
import com.fenvirio.data.DatabaseHelper;
import com.fenvirio.util.XmlUtils;

import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignInRequest extends AbstractHarvestRequest
{
    private String domain;
    private String password;

    public SignInRequest(String domain, String username, String password, DatabaseHelper helper, Context context) 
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

    /**
     * Builds an Account from the first user element, or returns null when there is none. Subdomain
     * and password come from the sign-in input, while email, admin, timers, id and timezone come
     * from the response.
     */
    @Override
    protected Object doYourThing(Document result, DatabaseHelper helper)
    {
        NodeList list = result.getDocumentElement().getElementsByTagName("user");

        Account callAccount = null;
        int len = list.getLength();

        if (len > 0)
        {
            Element element = (Element) list.item(0);

            callAccount = new Account();
            callAccount.setSubdomain(domain);
            callAccount.setPassword(password);
            callAccount.setEmail(XmlUtils.getChildText(element, "email"));
            callAccount.setAdmin(XmlUtils.getChildBoolean(element, "admin"));
            callAccount.setTimestampTimers(XmlUtils.getChildBoolean(element, "timestamp-timers"));
            callAccount.setId(XmlUtils.getChildInteger(element, "id"));

            callAccount.setTimezoneDesc(XmlUtils.getChildText(element, "timezone"));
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
