/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvirio.data;

public class DayEntryCache {}
