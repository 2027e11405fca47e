/*
 * Mutable holder exposing one public Joda LocalDate field, null until set.
 */
package app.model;

import org.joda.time.LocalDate;

public class DateWrapper {
    public LocalDate date;
}
