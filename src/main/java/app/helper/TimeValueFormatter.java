/*
 * Handles hour values written as hours:minutes. It converts between float hours and "h:mm" text
 * and adds a watcher that reshapes typed input: digits are kept, at most four are used, and a
 * colon goes after the first or second digit. The keyboard is a time keypad unless the default
 * input method's id contains "com.sec.android" on API 28 or later, in which case it is plain text.
 */
package app.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import app.xml.parse.DateUtils;
import app.core.helper.SimpleTextWatcher;
import app.core.helper.TimeStringPadder;

public class TimeValueFormatter implements InputFormatter.ValueFormatter {

    private boolean canUseTimeKeypad(Context context) {
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Text input is chosen only when all three hold: an input method is set, its id contains
        // that prefix, and the API level is 28 or higher.
        return defaultInputMethod == null || !defaultInputMethod.toLowerCase().contains("com.sec.android") || Build.VERSION.SDK_INT < 28;
    }

    @Override
    public String formatValue(float value) {
        int[] parts = DateUtils.splitHoursMinutes(value);
        int hours = parts[0];
        int minutes = parts[1];
        // The sign is added separately, and hours and minutes use their absolute values, so the
        // sign appears only once.
        String sign = value < 0 ? "-" : "";
        return sign + Integer.toString(Math.abs(hours)) + ":" + TimeStringPadder.pad(Integer.toString(Math.abs(minutes)));
    }

    @Override
    public float roundValue(float value) {
        int[] parts = DateUtils.splitHoursMinutes(value);
        float hours = parts[0];
        // Rebuilds the value from whole hours and minutes as split by splitHoursMinutes; e.g. 1 h
        // 30 min returns 1.5.
        hours += parts[1] / 60.0f;
        return hours;
    }

    @Override
    public void applyInputType(EditText editText) {
        if (canUseTimeKeypad(editText.getContext())) {
            editText.setInputType(InputType.TYPE_CLASS_DATETIME
                    | InputType.TYPE_DATETIME_VARIATION_TIME);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        editText.addTextChangedListener(new TimeTextWatcher());
    }

    @Override
    public float parseValue(String input) {
        try {
            String[] parts = org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(input, ":");
            int hours = parts.length > 0 && parts[0].length() > 0 ? Integer.valueOf(parts[0]) : 0;
            int minutes = parts.length > 1 && parts[1].length() > 0 ? Integer.valueOf(parts[1]) : 0;
            // The sign comes from the text, so "-0:30" gives -0.5 even though "-0" parses to 0
            // hours. "1:" gives 1, and an empty field gives 0.
            return input.startsWith("-") ? -(Math.abs(hours) + minutes / 60.0f) : hours + minutes / 60.0f;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private class TimeTextWatcher extends SimpleTextWatcher {

        private String lastText = "";

        private String extractDigits(String value) {
            value = value.replaceAll("[^0123456789]", "");
            if (value.length() > 4) {
                value = value.substring(0, 4);
            }
            return value;
        }

        private String formatTimeInput(String rawInput) {
            String trimmed = stripNonTimeChars(rawInput);
            String digits = extractDigits(rawInput);
            // Three digits with no colon after the first two become "h:mm" (e.g. "130" to "1:30"),
            // and four digits become "hh:mm". Anything else keeps the stripped text with a single
            // colon.
            if (digits.length() == 3 && trimmed.charAt(2) != ':') {
                rawInput = String.valueOf(digits.charAt(0))
                        + ':'
                        + digits.charAt(1)
                        + digits.charAt(2);
            } else if (digits.length() == 4) {
                rawInput = "" + digits.charAt(0) + digits.charAt(1) + ':' + digits.charAt(2) + digits.charAt(3);
            } else {
                rawInput = trimmed;
            }
            return rawInput;
        }

        private String stripNonTimeChars(String value) {
            StringBuilder sb = new StringBuilder();

            // Keeps digits and only the first colon.
            value = value.replaceAll("[^0123456789:]", "");

            int numColons = 0;
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == ':') {
                    if (numColons == 0) {
                        sb.append(':');
                    }
                    numColons++;
                } else {
                    sb.append(value.charAt(i));
                }
            }
            return sb.toString();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String value = editable.toString();
            // Skips the text this watcher just wrote, so the replace below does not trigger again.
            // It also skips that text's bare digits, so deleting a colon (e.g. "1:30" to "130")
            // stays as typed.
            if (value.equals(lastText) || (value.equals(extractDigits(lastText)))) {
                return;
            }

            lastText = formatTimeInput(value);
            editable.replace(0, editable.length(), lastText);
        }

    }
}
