package com.fenvirio.commonsutil;

/**
 * XML escaping for the older request bodies, handed on to commons-lang3.
 */
public class StringEscapeUtils
{
    public static String escapeXml(String s)
    {
        return org.apache.commons.lang3.StringEscapeUtils.escapeXml10(s);
    }
}
