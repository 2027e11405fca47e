/*
 * Loads projects, tasks or expense categories from the local ORMLite database and shows them in a
 * list with sticky section headers. fetchEntities picks the query by mode and widens each typed
 * result to MetadataEntity. The adapter draws each entity's name as a row and groups rows under
 * headers keyed by getSectionId and labelled by getSectionName. Names and section names are parsed
 * as HTML before display.
 */
package com.fenvirio.app.selection;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.MetadataEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MetadataAdapter extends ArrayAdapter<MetadataEntity> implements StickyListHeadersAdapter {
	private LayoutInflater inflater;

	/**
	 * View holders are kept in each row's tag so reused rows skip findViewById.
	 */
	class ItemViewHolder {
		TextView label;
	}

	class HeaderViewHolder {
		TextView label;
	}

	public MetadataAdapter(Context context, List<MetadataEntity> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns only projects with canCreateStuff = 1 and a non-null client, sorted by lowercase
	 * client, then by lowercase code, or by lowercase name when code is null or empty. Within one
	 * client, a project coded "B1" sorts before an uncoded project named "Cat", since "b1" <
	 * "cat".
	 */
	private static List<Project> queryProjects() {
		try {
			Dao<Project, Integer> dao = HarvestApplication.getDatabaseHelper().getProjectDao();
			QueryBuilder<Project, Integer> qb = dao.queryBuilder();
			Where<Project, Integer> whereClause = qb.where();
			whereClause.eq("canCreateStuff", 1).and().isNotNull("client");

			qb.orderByRaw("lower(client), case when code is null or (code = '') then lower(name) else lower(code) end");

			return dao.query(qb.prepare());
		} catch (SQLException ex) {
			// Unlike the task and category queries, a database error here propagates instead of
			// yielding an empty list.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Mode 1 gives projects, 2 the tasks for projectId, and 3 expense categories; any other mode
	 * returns null.
	 */
	public static List<MetadataEntity> fetchEntities(int mode, long projectId) {
		switch (mode) {
			case 1:
				return queryProjectEntities();
			case 2:
				return queryTasks(projectId);
			case 3:
				return queryExpenseCategories();
		}

		return null;
	}

	private static List<MetadataEntity> queryExpenseCategories() {
		// Starts empty, so a failed query returns an empty list rather than null.
		List<ExpenseCategory> expenseCategories = new ArrayList<>();
		Dao<ExpenseCategory, Integer> dao = HarvestApplication.getDatabaseHelper().getExpenseCategoryDao();
		QueryBuilder<ExpenseCategory, Integer> qb = dao.queryBuilder();

		try {
			// Only active categories, ordered by name ignoring case.
			qb.where().eq("isActive", Boolean.TRUE);
			qb.orderByRaw("name COLLATE NOCASE");
			expenseCategories = dao.query(qb.prepare());
		} catch (SQLException ex) {
			HarvestLog.loge(ex);
		}

		List<MetadataEntity> list = new ArrayList<>();

		for (ExpenseCategory category : expenseCategories) {
			list.add(category);
		}

		return list;
	}

	private static List<MetadataEntity> queryProjectEntities() {
		List<Project> list = queryProjects();
		List<MetadataEntity> entities = new ArrayList<>();

		for (Project project : list) {
			entities.add(project);
		}

		return entities;
	}

	private static List<MetadataEntity> queryTasks(long projectId) {
		List<Task> list = new ArrayList<>();
		Dao<Task, Integer> dao = HarvestApplication.getDatabaseHelper().getTaskDao();
		QueryBuilder<Task, Integer> qb = dao.queryBuilder();

		try {
			// A positive projectId lists that project's tasks, billable first, then by name. Zero
			// or less lists each distinct name and taskId pair across the table, and only those
			// two columns are filled on the returned Task objects.
			if (projectId > 0) {
				Where<Task, Integer> where = qb.where();
				where.eq("project_id", projectId);

				qb.orderByRaw("billable DESC, name COLLATE NOCASE");
			} else {
				qb.selectColumns("name", "taskId");
				qb.orderByRaw("name COLLATE NOCASE");
				qb.distinct();
			}

			list = dao.query(qb.prepare());
		} catch (SQLException ex) {
			HarvestLog.loge(ex);
		}

		List<MetadataEntity> entities = new ArrayList<>();

		for (Task task : list) {
			entities.add(task);
		}

		return entities;
	}

	@Override
	public long getHeaderId(int position) {
		// The sticky header list shows one header for each run of adjacent items with the same id,
		// so entities should arrive ordered by section.
		return getItem(position).getSectionId();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
		HeaderViewHolder holder;
		View row;

		if (convertView == null) {
			holder = new HeaderViewHolder();

			row = inflater.inflate(R.layout.metadata_header_row, viewGroup, false);
			holder.label = (TextView)row.findViewById(R.id.text);

			row.setTag(holder);
		} else {
			row = convertView;
			holder = (HeaderViewHolder)convertView.getTag();
		}

		// Section names are parsed as HTML, so markup in them shows as formatting.
		holder.label.setText(Html.fromHtml(getItem(position).getSectionName(getContext())));

		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		View row;

		if (convertView == null) {
			holder = new ItemViewHolder();

			// Rows use the platform's single-line list item layout, whose text view is
			// android.R.id.text1.
			row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			holder.label = (TextView)row.findViewById(android.R.id.text1);

			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ItemViewHolder)convertView.getTag();
		}

		holder.label.setText(Html.fromHtml(getItem(position).getEntityName()));

		return row;
	}
}
