/*
 * Immutable holder for a single Joda LocalDate, which may be null.
 */
package app.model;

import org.joda.time.LocalDate;

public class DateHolder {
    private LocalDate dateValue;

    public DateHolder(LocalDate date) {
        dateValue = date;
    }

    public LocalDate getDate() {
        return dateValue;
    }
}
