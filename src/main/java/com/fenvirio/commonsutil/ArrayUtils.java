/*
 * Holds one shared zero-length String array, so callers don't need to allocate a new empty array
 * each time.
 */
package com.fenvirio.commonsutil;

public class ArrayUtils
{
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
