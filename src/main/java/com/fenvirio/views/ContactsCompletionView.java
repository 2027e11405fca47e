/*
 * Token input field whose tokens are Contact objects: each chosen contact is rendered as an
 * inflated chip showing its full name, and free text that becomes a token is wrapped in a new
 * Contact.
 */
package com.fenvirio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.models.v2.Contact;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {

    private LayoutInflater inflater;

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context) {
        super(context);
    }

    @Override
    protected View getViewForObject(Object token) {
        //Get view for selected contact
        Contact contact = (Contact) token;
        // The inflater is fetched on first use and reused for every later token.
        if (inflater == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Passing the parent with attachToRoot false lets the layout parameters resolve without
        // adding the chip to the parent; the cast expects the layout root to be a LinearLayout.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(contact.getFullName());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Only the typed text is kept; the first two constructor arguments are left null.
        return new Contact(null, null, completionText);
    }
}
