package com.fenvirio.app.selection;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.fenvirio.R;
import com.fenvirio.models.MetadataEntity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One step of MetadataSelectActivity: the projects (step 1), the tasks of a project (step 2) or the
 * expense categories (step 3), under their section headers. A tap hands the entity to the activity
 * as picked entity of type step. The create button starts createIntent for the activity's result
 * (request 1 for a project, 2 for a task); it shows when alwaysCreate is set or the list is empty.
 */
public class MetadataSelectFragment extends Fragment {
	private static final String ARG_STEP = "step";
	private static final String ARG_PROJECT_ID = "project_id";
	private static final String ARG_TITLE_RES = "title_res";
	private static final String ARG_CREATE_INTENT = "create_intent";
	private static final String ARG_ALWAYS_CREATE = "always_create";

	public interface Callbacks {
		void onEntityPicked(MetadataEntity entity, int entityType, boolean canPopStack);
	}

	private int step;
	private MetadataAdapter adapter;

	public static MetadataSelectFragment newInstance(int step, long projectId, int titleRes, Intent createIntent, boolean alwaysCreate) {
		MetadataSelectFragment fragment = new MetadataSelectFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_STEP, step);
		args.putLong(ARG_PROJECT_ID, projectId);
		args.putInt(ARG_TITLE_RES, titleRes);
		args.putParcelable(ARG_CREATE_INTENT, createIntent);
		args.putBoolean(ARG_ALWAYS_CREATE, alwaysCreate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_metadata_select, container, false);
		Bundle args = getArguments();
		step = args.getInt(ARG_STEP);

		adapter = new MetadataAdapter(getActivity(), MetadataAdapter.fetchEntities(step, args.getLong(ARG_PROJECT_ID)));
		StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		list.setEmptyView(rootView.findViewById(R.id.empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A step that was stacked on an earlier one can be popped back to it.
				boolean canPopStack = getFragmentManager().getBackStackEntryCount() > 0;
				((Callbacks) getActivity()).onEntityPicked(adapter.getItem(position), step, canPopStack);
			}
		});

		final Intent createIntent = args.getParcelable(ARG_CREATE_INTENT);
		Button createButton = (Button) rootView.findViewById(R.id.create);
		if (createIntent != null && (args.getBoolean(ARG_ALWAYS_CREATE) || adapter.isEmpty())) {
			createButton.setText(step == 1 ? R.string.create_project : R.string.create_task);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivityForResult(createIntent, step == 1 ? 1 : 2);
				}
			});
		} else {
			createButton.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getArguments().getInt(ARG_TITLE_RES));
	}
}
