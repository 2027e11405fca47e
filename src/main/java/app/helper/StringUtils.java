package app.helper;

/**
 * String helpers for the screens.
 */
public class StringUtils {

    /**
     * The number of characters, 0 for null.
     */
    public static int sizeOf(String text) {
        return org.apache.commons.lang3.StringUtils.length(text);
    }
}
