package core.app.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers for the expense form.
 */
public class StringHelper {

    /**
     * Notes are stored trimmed; blank notes are stored as null.
     */
    public static String normalizeNotes(String notes) {
        return StringUtils.trimToNull(notes);
    }

    /**
     * Left-pads a one-digit month or day with a zero: "3" gives "03".
     */
    public static String padTwoDigits(String value) {
        return StringUtils.leftPad(value, 2, '0');
    }
}
