/*
 * Thin static wrappers that pass each argument straight to commons-lang3, so null and whitespace
 * handling is that library's: isBlank(null) is true, trimToNull("  ") is null, trimToEmpty(null)
 * is "", and split("a,,b", ',') gives ["a","b"].
 */
package com.fenvirio.commonsutil;

/**
 * The string helpers the older screens call, handed on to commons-lang3.
 */
public class StringUtils
{
    public static boolean isBlank(String s)
    {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s)
    {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static String trimToEmpty(String s)
    {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    public static String trimToNull(String s)
    {
        return org.apache.commons.lang3.StringUtils.trimToNull(s);
    }

    public static String[] split(String s, char separator)
    {
        return org.apache.commons.lang3.StringUtils.split(s, separator);
    }
}
