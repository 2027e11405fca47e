package app.support.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * Cleans the notes typed on the timesheet form.
 */
public class NoteSanitizer {

    /**
     * Notes are stored trimmed; blank notes are stored as null.
     */
    public static String sanitize(String notes) {
        return StringUtils.trimToNull(notes);
    }
}
