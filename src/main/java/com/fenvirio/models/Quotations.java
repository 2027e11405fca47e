package com.fenvirio.models;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.fenvirio.R;

import java.util.HashMap;
import java.util.Random;

/**
 * Creating an instance of this class loads the string arrays of quotations and authors from the resources into memory.
 * <p/>
 * Calling getInstance starts it up the first time, then calling it again anywhere returns this same instance.
 */
public class Quotations {
	/**
	 * One instance per process. The arrays are loaded on the first getInstance call and kept from
	 * then on.
	 */
	private static Quotations instance;

	/**
	 * The context is used only on the first call; later calls ignore it.
	 */
	public static Quotations getInstance(Context context) {
		if (instance == null) {
			instance = new Quotations(context);
		}

		return instance;
	}

	private String[] authors;
	private HashMap<String, Integer> map;
	private String[] texts;

	private Quotations(Context context) {
		// load the quotation texts and authors
		Resources res = context.getResources();
		// Texts and authors are paired by index, so both arrays must have the same length and
		// order.
		texts = res.getStringArray(R.array.quotation_texts);
		authors = res.getStringArray(R.array.quotation_authors);
		// used for remembering the random quotation for a particular reference
		map = new HashMap<String, Integer>();
	}

	/**
	 * Get a random quotation. If a non-null reference string is used, the quote will remain the same for a particular
	 * string.
	 *
	 * @param reference String used to cause this method to return the same quotation each time it is called
	 * @return Spanned the selected quotation text followed by its author
	 */
	public Spanned getRandomQuotation(String reference) {
		Integer selection = null;

		// if reference is not null, remember the selection for next time
		if (reference != null) {
			selection = map.get(reference);
			// if nothing saved yet, pick one
			if (selection == null) {
				// nextInt throws if texts is empty; otherwise the index lies in 0 to texts.length
				// - 1.
				selection = new Random().nextInt(texts.length);
				// One entry is added per distinct reference, and the map is never cleared.
				map.put(reference, selection);
			}
		}
		// if no reference, just pick one
		else {
			selection = new Random().nextInt(texts.length);
		}

		// quote in typographic quotation marks, author below in small text
		return Html.fromHtml("&ldquo;" + texts[selection] + "&rdquo;" + "<br/><small>&mdash; " + authors[selection] +
				"</small>&nbsp;&nbsp;&nbsp;");
	}
}
