/*
 * Feeds invoice rows from a database Cursor into a RecyclerView by delegating storage, view
 * creation and binding to an inner CursorAdapter. swapCursor hands a new cursor to that adapter
 * and tells the RecyclerView to redraw, and getItemCount reads the adapter's row count.
 * onCreateViewHolder asks the CursorAdapter for a new row view. onBindViewHolder moves the shared
 * cursor to the requested position and then lets bindView map that row to an Invoice and fill the
 * views. Because one cursor is shared, its position only means something right after
 * onBindViewHolder moves it.
 */
package com.fenvirio.app;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.fenvirio.R;
import com.fenvirio.models.v2.Invoice;

import app.helper.InputFormatter;

import nl.qbusict.cupboard.CupboardFactory;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

    public static class InvoiceViewHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        public TextView clientNameView;
        public TextView dueView;
        public TextView subjectView;
        public TextView amountView;
        public TextView statusView;

        public InvoiceViewHolder(View v) {
            super(v);
            numberView = (TextView) v.findViewById(R.id.number);
            clientNameView = (TextView) v.findViewById(R.id.client_name);
            dueView = (TextView) v.findViewById(R.id.due);
            subjectView = (TextView) v.findViewById(R.id.subject);
            amountView = (TextView) v.findViewById(R.id.amount);
            statusView = (TextView) v.findViewById(R.id.status);
        }
    }

    /**
     * Holds the current cursor; it starts with none, so getItemCount is zero until swapCursor
     * supplies one.
     */
    private CursorAdapter cursorAdapter;
    private Context context;
    private InputFormatter currencyFormatter;

    public InvoiceAdapter(Context context) {
        super();
        this.context = context;
        this.currencyFormatter = new InputFormatter();
        this.cursorAdapter = new CursorAdapter(this.context, null, 2) {
            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                // Reads whichever row the cursor is on, so onBindViewHolder must position it first.
                final Invoice invoice = CupboardFactory.cupboard().withCursor(cursor).get(Invoice.class);
                InvoiceViewHolder holder = (InvoiceViewHolder) view.getTag();

                holder.numberView.setText(invoice.number);
                holder.clientNameView.setText(invoice.getClientName());
                holder.dueView.setText(invoice.getDisplayDueDate(context));
                holder.dueView.setTextColor(invoice.getDisplayStatusColor(view.getContext().getResources(), false));
                holder.subjectView.setText(invoice.subject);
                holder.subjectView.setVisibility(TextUtils.isEmpty(invoice.subject) ? View.GONE : View.VISIBLE);

                // Open invoices show what is still owed (dueAmount); any other state shows the
                // full amount.
                float amount = invoice.isOpen() ? invoice.dueAmount : invoice.amount;
                holder.amountView.setText(invoice.currencySymbol + currencyFormatter.formatDecimal(amount));

                holder.statusView.setText(invoice.getDisplayStatus());
                holder.statusView.setTextColor(invoice.getDisplayStatusColor(view.getContext().getResources(), true));

                // A fresh listener is set on every bind, so a recycled row opens the invoice it
                // currently shows rather than the one it was first bound to.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InvoiceActivity.start(context, invoice);
                    }
                });
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.list_row_invoice, parent, false);
                InvoiceViewHolder holder = new InvoiceViewHolder(view);
                // bindView reads the holder from this tag, not the one built in onCreateViewHolder.
                view.setTag(holder);
                return view;
            }
        };
    }

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, int position) {
        // Moving the cursor here is what makes bindView bind the row at this position.
        cursorAdapter.getCursor().moveToPosition(position);
        cursorAdapter.bindView(holder.itemView, context, cursorAdapter.getCursor());
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        // This holder is only what RecyclerView passes back; binding reads the one newView stored
        // in the view's tag.
        InvoiceViewHolder holder = new InvoiceViewHolder(view);
        return holder;
    }

    public void swapCursor(Cursor newCursor) {
        cursorAdapter.swapCursor(newCursor);
        // RecyclerView does not watch the CursorAdapter, so without this call the list would keep
        // its old rows and count.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursorAdapter.getCount();
    }
}
