package com.fenvirio.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvirio.R;
import app.helper.InputFormatter;
import app.helper.ViewUtils;
import app.helper.RoundedTransformation;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceHistory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Bind's matching history for a invoice.
 */
public class InvoiceHistoryAdapter extends ArrayAdapter<InvoiceHistory> {
    // provide a "holder" pattern
    public static class ViewHolder {
        public ImageView avatar;
        public TextView description;
        public TextView audit;
        public TextView notes;
        public TextView action;
        public View divider;

        public void initViews(View rootView) {
            avatar = (ImageView) rootView.findViewById(R.id.picture);
            description = (TextView) rootView.findViewById(R.id.heading);
            description = (TextView) rootView.findViewById(R.id.description);
            notes = (TextView) rootView.findViewById(R.id.notes);
            audit = (TextView) rootView.findViewById(R.id.audit);
            action = (TextView) rootView.findViewById(R.id.action);
            divider = rootView.findViewById(R.id.divider);
        }
    }

    // define the layout inflater
    private final LayoutInflater inflater;
    private Invoice invoice;
    // define the input formatter
    private InputFormatter formatter;

    // define the constructor
    public InvoiceHistoryAdapter(Context context, Invoice invoice) {
        // Layout resource 0 because getView inflates list_item_invoice_history itself.
        super(context, 0, invoice.history);
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        formatter = new InputFormatter();
        this.invoice = invoice;
    }

    /**
     * Static so a single history row can be bound outside this adapter. The invoice is passed so
     * the description can be built against it.
     */
    public static void bindView(Context context, InputFormatter formatter,
            ViewHolder holder, Invoice invoice, InvoiceHistory history) {
        // build params for resolving avatar
        String avatarUrl = ViewUtils.resolveUrl(
                HarvestApplication.getCurrentAccount(), history.user.avatarUrl);
        RequestCreator avatar = Picasso.with(context)
                .load(avatarUrl);
        avatar.fit();
        avatar.transform(new RoundedTransformation(context, 4, 0));
        avatar.into(holder.avatar);
        holder.description.setText(history.getDisplayDescription(invoice,
                formatter));
        holder.audit.setText(history.getDisplayAudit(context));
        // Null or empty notes hide the notes view, so a recycled row keeps no earlier text.
        if (history.data != null && !TextUtils.isEmpty(history.data.notes)) {
            holder.notes.setVisibility(View.VISIBLE);
            holder.notes.setText(history.data.notes);
        } else {
            holder.notes.setVisibility(View.GONE);
        }

        String action = history.getActionLabel(context);
        // A null label hides the action view. isEnabled uses the same test, so only rows with a
        // visible action are clickable.
        if (action != null) {
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setText(action);
        } else {
            holder.action.setVisibility(View.GONE);
        }
    }

    // this is used so you only ever need to do in inflation
    // and finding of the views once (when convert view is null)
    // the ViewHolder pattern here is used to store the found views
    // for later recycling
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view lookup cache stored in tag
        ViewHolder holder;

        final View rootView;
        // if there was not view to reuse, inflate a new one
        if (convertView == null) {
            // our view holder
            holder = new ViewHolder();
            // inflate the new view
            rootView = inflater.inflate(R.layout.list_item_invoice_history,
                    parent, false);
            // init the initial views
            holder.initViews(rootView);
            // set the view holder
            rootView.setTag(holder);
        } else {
            // recycle the old view & holder
            holder = (ViewHolder) convertView.getTag();
            rootView = convertView;
        }
        // update the view holder with the history item
        InvoiceHistory history = getItem(position);
        bindView(getContext(), formatter, holder, invoice, history);
        // bind the divider
        holder.divider.setVisibility(View.VISIBLE);
        // return the listview item
        return rootView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The label is looked up again for each call rather than cached.
        return getItem(position).getActionLabel(getContext()) != null;
    }
}
