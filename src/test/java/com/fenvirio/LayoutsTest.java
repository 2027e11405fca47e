/*
 * Inflates every layout resource declared in R.layout under the app's theme. Each failure is
 * collected, with its name and cause, so one run reports every broken layout rather than stopping
 * at the first.
 */
package com.fenvirio;

import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout inflates under the app's theme, with the view classes it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Harvest);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        // Each public static field of R.layout holds the id of one layout.
        Field[] layouts = R.layout.class.getFields();
        for (Field layout : layouts) {
            int id = layout.getInt(null);
            try {
                // A <merge> layout only inflates into the parent it is merged with.
                inflater.inflate(id, new FrameLayout(context), rootTag(context, id).equals("merge"));
            } catch (RuntimeException e) {
                // Each entry names the layout and appends the exception's cause, because inflation
                // errors are often wrapped.
                failed.add(layout.getName() + ": " + e + (e.getCause() != null ? " / " + e.getCause() : ""));
            }
        }
        // Guards against an empty field list making the check below pass vacuously.
        assertTrue(layouts.length > 50);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    private static String rootTag(ContextThemeWrapper context, int id) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(id);
        // Skips the start-of-document and prolog events until the root element's start tag is
        // reached.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return parser.getName();
    }
}
