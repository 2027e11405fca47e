/*
 * Supplies navigation drawer rows from a list of DrawerItem values and decorates them from one
 * snapshot of local entries taken in the constructor. The constructor counts the entries returned
 * by getLocalEntries(true) and drops the UNSYNCED row when that count is zero. It shows the
 * caller's unsyncedContainer only when some entry was last updated more than ten seconds ago, and
 * otherwise posts a sync request on the bus. getView then gives only the UNSYNCED row a count
 * badge and only the SETTINGS row a divider.
 */
package com.fenvirio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.models.PersistedEntity;

import app.common.model.EntriesSyncRequest;

import java.util.Date;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerItem> {

    public enum DrawerItemType {
        TIMESHEET, EXPENSES, INVOICES, TEAM_STATUS, REPORTS, UNSYNCED, SETTINGS
    }

    private LayoutInflater inflater;
    /**
     * Set once in the constructor, so the badge keeps showing the count from construction time
     * until a new adapter is built.
     */
    private int unsyncedCount;

    public DrawerAdapter(Context context, List<DrawerItem> values, View unsyncedContainer) {
        super(context, R.layout.drawer_list_item, values);
        this.inflater = LayoutInflater.from(context);

        List<PersistedEntity> unsyncedEntries = HarvestApplication.getDatabaseHelper().getLocalEntries(true);
        unsyncedCount = unsyncedEntries.size();

        // if there is no entries, remove the unsynced drawer item
        removeUnsyncedIfEmpty();
        unsyncedContainer.setVisibility(hasStaleEntries(unsyncedEntries) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true if any entry's updatedAt is more than 10000 ms before now. For example, an
     * entry updated 12 s ago gives 12000 > 10000 and is stale, while one updated 5 s ago is not.
     * An empty list returns false without posting anything.
     */
    private boolean hasStaleEntries(List<PersistedEntity> unsyncedEntries) {
        if (unsyncedEntries.size() > 0) {
            // if no entry is stale yet, request a sync; stale entries make the unsynced container visible
            Date now = new Date();
            boolean isStale = false;
            for (PersistedEntity entry : unsyncedEntries) {
                if (now.getTime() - entry.getUpdatedAt().getTime() > 10000) {
                    isStale = true;
                    break;
                }
            }
            if (!isStale) {
                BusHolder.bus().post(new EntriesSyncRequest());
            }
            return isStale;
        }
        return false;
    }

    /**
     * Matches rows by type, and does nothing while any unsynced entries exist.
     */
    private void removeUnsyncedIfEmpty() {
        if (unsyncedCount == 0) {
            for (int i = 0; i < this.getCount(); i++) {
                DrawerItem item = this.getItem(i);
                if (item.getType().equals(DrawerItemType.UNSYNCED)) {
                    this.remove(item);
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.drawer_list_item, parent, false);
        }

        DrawerItem item = getItem(position);

        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        TextView unsyncedBadge = (TextView) convertView.findViewById(R.id.badge_unsynced);
        TextView betaBadge = (TextView) convertView.findViewById(R.id.badge_beta);
        View divider = convertView.findViewById(R.id.divider);

        text.setText(item.getTitle());
        // Both branches set an appearance because convertView may be recycled from a row that had
        // the other style.
        if (item.isEmphasized()) {
            text.setTextAppearance(getContext(), android.R.style.TextAppearance_Holo_Medium_Inverse);
        }
        else {
            text.setTextAppearance(getContext(), android.R.style.TextAppearance_Holo_Small_Inverse);
        }

        if (item.getType().equals(DrawerItemType.UNSYNCED)) {
            unsyncedBadge.setText(String.valueOf(unsyncedCount));
            unsyncedBadge.setVisibility(View.VISIBLE);
        }
        else {
            // Hiding explicitly matters because a recycled view may still show the badge it had as
            // the UNSYNCED row.
            unsyncedBadge.setVisibility(View.GONE);
        }

        divider.setVisibility(item.getType().equals(DrawerItemType.SETTINGS) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Row description: type drives the badge and divider logic, title is shown as given, and
     * emphasized selects the larger text style.
     */
    static public class DrawerItem {
        private String title;
        private boolean emphasized;
        private DrawerItemType type;

        public DrawerItem(DrawerItemType type, String title, boolean emphasized) {
            this.title = title;
            this.emphasized = emphasized;
            this.type = type;
        }

        public String getTitle() { return this.title; }
        public DrawerItemType getType() { return this.type; }
        public boolean isEmphasized() { return this.emphasized; }
    }
}
