/*
 * Shows the favorites editing screen: the activity hosts one fragment whose RecyclerView lists
 * favorites that can be dragged into a new order or deleted. The fragment loads rows through a
 * loader with id 0, turns each cursor into a FavoriteList and hands it to FavoritesAdapter, which
 * RecyclerViewDragDropManager wraps. Reordering and deleting go through the adapter into
 * FavoriteList, which writes each change to the database at once, so the Done button only has to
 * close the screen.
 */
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

import androidx.loader.content.Loader;

import com.fenvirio.R;
import com.fenvirio.app.ToolbarActivity;
import app.helper.AnalyticsTracker;
import com.fenvirio.db.HarvestContentProvider;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

public class EditFavoritesActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_edit);

        String listViewTag = "list_view";

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding another would stack a second list under the same
        // tag.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, new FavoritesListFragment(), listViewTag);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackActivityScreen("Edit Favorites", this);
    }

    /**
     * Owns the list and its drag support for one view lifetime: onViewCreated builds the layout
     * manager, drag manager and adapter, onLoadFinished swaps in fresh data, and onDestroyView
     * releases them and sets the fields back to null.
     */
    public static class FavoritesListFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

        private RecyclerView recyclerView;
        private RecyclerView.LayoutManager layoutManager;
        private FavoritesAdapter adapter;
        private RecyclerView.Adapter wrappedAdapter;
        private RecyclerViewDragDropManager dragDropManager;

        /**
         * Needs dragDropManager and layoutManager to be set beforehand; onViewCreated creates both
         * before calling this. The list receives the adapter returned by
         * dragDropManager.createWrappedAdapter, not adapter itself.
         */
        private void setupList(FavoriteData data) {

            com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator itemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();

            adapter = new FavoritesAdapter(getContext(), data);
            wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(wrappedAdapter);
            recyclerView.setItemAnimator(itemAnimator);
            recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

            dragDropManager.attachRecyclerView(recyclerView);
        }

        @Override
        public void onPause() {
            // Any drag in progress is cancelled before the fragment pauses, so no item is left
            // mid-drag while the screen is not in front.
            dragDropManager.cancelDrag();

            super.onPause();
        }

        @Override
        public void onResume() {
            // Each resume drops the previous load and runs the query again, so the list shows
            // changes made while the screen was hidden.
            super.onResume();

            // Uses the same loader id 0 as onViewCreated.
            getLoaderManager().restartLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_favorites_edit, container, false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // FavoriteList reads every row while it is constructed, so the adapter does not depend
            // on this cursor afterwards.
            FavoriteList list = new FavoriteList(data);
            adapter.setData(list);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Button doneBtn = (Button) view.findViewById(R.id.done_button);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing is enough, because moves and deletions are already written as they
                    // happen.
                    getActivity().finish();
                }
            });

            recyclerView = view.findViewById(R.id.recycler_view);

            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

            dragDropManager = new RecyclerViewDragDropManager();
            // The shadow resource must be a nine-patch, or this cast throws ClassCastException.
            dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

            // Starts with an empty list so that adapter exists before the first cursor reaches
            // onLoadFinished().
            setupList(new FavoriteList(null));

            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onDestroyView() {
            // Teardown runs in order: the drag manager first, then the list's animator and
            // adapter, then the wrapper chain. The null checks let it run even if onViewCreated
            // never set these fields.
            if (dragDropManager != null) {
                dragDropManager.release();
                dragDropManager = null;
            }
            if (recyclerView != null) {
                recyclerView.setItemAnimator(null);
                recyclerView.setAdapter(null);
                recyclerView = null;
            }
            if (wrappedAdapter != null) {
                com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
                wrappedAdapter = null;
            }
            adapter = null;
            layoutManager = null;

            super.onDestroyView();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The id and arguments are not used; every call returns the same favorites query for
            // the hosting activity.
            return HarvestContentProvider.favoritesQuery(getActivity());
        }
    }

}
