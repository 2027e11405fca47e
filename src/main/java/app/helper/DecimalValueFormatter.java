/*
 * Handles hour values as decimal numbers for InputFormatter.ValueFormatter. Display text comes
 * from the DecimalFormat the caller passes in, rounding keeps two fraction digits, and parsing
 * accepts a comma as the decimal point. Failures return "0", 0f or the unrounded value instead of
 * throwing.
 */
package app.helper;

import android.text.InputType;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalValueFormatter implements InputFormatter.ValueFormatter {

    /**
     * Uses fixed US symbols so the output always has '.' as the decimal point, which Float.valueOf
     * can read back; e.g. 1.236 becomes "1.24" and then 1.24.
     */
    private static final DecimalFormat DISPLAY_FORMAT_SHORT = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    private DecimalFormat format;

    public DecimalValueFormatter(String decimalSymbol, DecimalFormat format) {
        this.format = format;
    }

    @Override
    public String formatValue(float value) {
        try {
            return format.format(value);
        } catch (Exception e) {
            return "0";
        }
    }

    @Override
    public float roundValue(float value) {
        try {
            return Float.valueOf(DISPLAY_FORMAT_SHORT.format(value));
        } catch (Exception e) {
            return value;
        }
    }

    @Override
    public void applyInputType(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public float parseValue(String input) {
        try {
            // Replacing ',' with '.' lets "1,5" parse as 1.5; null or unparseable input is caught
            // and yields 0f.
            return Float.parseFloat(input.replace(",", "."));
        } catch (Exception e) {
            return 0f;
        }
    }
}
