package com.fenvirio.app.favorites;

import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.l.b.c_2;

import com.fenvirio.R;
import com.fenvirio.app.ToolbarActivity;
import app.helper.AnalyticsTracker;
import com.fenvirio.db.HarvestContentProvider;

import d.d.a.a.a.c.k_2;

/**
 * Hosts FavoritesListFragment in R.id.container under the tag "list_view".
 */
public class EditFavoritesActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_edit);

        String listViewTag = "list_view";

        // This runs only on a fresh start. When the activity is recreated with saved state the
        // block is skipped, so a second list fragment is not added on top of the first.
        if (savedInstanceState == null) {
            androidx.fragment.app.m_2 transaction = y().a();
            transaction.c(R.id.container, new FavoritesListFragment(), listViewTag);
            transaction.h();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackActivityScreen("Edit Favorites", this);
    }

    /**
     * Lists favorites for reordering and deletion. It is fed by loader id 0, and that id always
     * yields the favorites loader from HarvestContentProvider.
     */
    public static class FavoritesListFragment extends Fragment implements c.l.a.a.a_2<Cursor> {

        private RecyclerView recyclerView;
        private RecyclerView.o_2 layoutManager;
        private FavoritesAdapter adapter;
        private RecyclerView.g_2 wrappedAdapter;
        private k_2 dragDropManager;

        /**
         * Needs dragDropManager and layoutManager to be set beforehand; O0 creates both before
         * calling this. The list receives the adapter returned by dragDropManager.m, not adapter
         * itself.
         */
        private void setupList(FavoriteData data) {

            d.d.a.a.a.a.c_2 itemAnimator = new d.d.a.a.a.a.c_2();

            adapter = new FavoritesAdapter(z(), data);
            wrappedAdapter = dragDropManager.m(adapter);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(wrappedAdapter);
            recyclerView.setItemAnimator(itemAnimator);
            recyclerView.addItemDecoration(new d.d.a.a.a.b.a(c.f.e.b.f(z(), R.drawable.list_divider_h), true));

            dragDropManager.f(recyclerView);
        }

        @Override
        public void F0() {
            dragDropManager.h();

            super.F0();
        }

        @Override
        public void K0() {
            super.K0();

            // Uses the same loader id 0 as O0.
            H().e(0, null, this);
        }

        @Override
        public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_favorites_edit, container, false);
        }

        @Override
        public void r(c_2<Cursor> loader) {
        }

        @Override
        public void l(c_2<Cursor> loader, Cursor data) {
            // Every delivered cursor is copied in full into a new FavoriteList, which replaces the
            // adapter's data.
            FavoriteList list = new FavoriteList(data);
            adapter.G(list);
        }

        @Override
        public void O0(View view, Bundle savedInstanceState) {
            super.O0(view, savedInstanceState);

            Button doneBtn = (Button) view.findViewById(R.id.done_button);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    s().finish();
                }
            });

            recyclerView = view.findViewById(R.id.recycler_view);

            layoutManager = new LinearLayoutManager(z(), RecyclerView.VERTICAL, false);

            dragDropManager = new k_2();
            dragDropManager.Q((NinePatchDrawable) c.f.e.b.f(z(), R.drawable.material_shadow_z3));

            // Starts with an empty list so that adapter exists before the first cursor reaches
            // l().
            setupList(new FavoriteList(null));

            H().c(0, null, this);
        }

        @Override
        public void w0() {
            // Teardown runs in this order: drag manager, list view, then wrapped adapter. Each
            // field is nulled, so a repeated call skips the released parts.
            if (dragDropManager != null) {
                dragDropManager.L();
                dragDropManager = null;
            }
            if (recyclerView != null) {
                recyclerView.setItemAnimator(null);
                recyclerView.setAdapter(null);
                recyclerView = null;
            }
            if (wrappedAdapter != null) {
                d.d.a.a.a.e.d_2.b(wrappedAdapter);
                wrappedAdapter = null;
            }
            adapter = null;
            layoutManager = null;

            super.w0();
        }

        @Override
        public c_2<Cursor> o(int id, Bundle args) {
            // The id and args are ignored.
            return HarvestContentProvider.createFavoritesLoader(s());
        }
    }

}
