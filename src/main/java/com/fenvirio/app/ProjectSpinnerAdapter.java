/*
 * Backs a spinner whose list mixes Project objects with other objects, such as client labels, and
 * draws the two kinds differently. The closed spinner shows the selected item's toString in the
 * blank_spinner layout. The drop-down uses project_spinner_row and shows either the project's
 * display name or the other object's text. Only Project rows are enabled, so labels can't be
 * picked. findSelectedProjectIndex maps a Project back to its list position so a selection can be
 * restored.
 */
package com.fenvirio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.models.Project;

import java.util.List;

public class ProjectSpinnerAdapter extends ArrayAdapter<Object>
{
    public ProjectSpinnerAdapter(Context context, int textViewResourceId, List<Object> objects)
    {
        super(context, textViewResourceId, objects);
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Non-Project rows return false, so the drop-down treats them as unselectable separators.
        Object o = getItem(position);
        return o instanceof Project;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return fillGrayView(position, convertView);
    }

    /**
     * Reuses convertView when the spinner passes one back and inflates blank_spinner only on first
     * use; the layout must contain a TextView with id android.R.id.text1.
     */
    private View fillGrayView(int position, View convertView)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.blank_spinner, null);
        }

        TextView spinnerText = (TextView) convertView.findViewById(android.R.id.text1);

        Object o = getItem(position);
        spinnerText.setText(o.toString());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return itemView(position, convertView);
    }

    /*
       Returns the position of the matching non-filler project, or 0 if none matches.
     */
    public int findSelectedProjectIndex(Project project)
    {
        // Walks every position, skipping non-Project items and filler projects, and compares ids
        // with equals; for a list of [label, project A, project B], searching for B returns 2.
        for(int i=0; i < getCount(); i++)
        {
            Object o = getItem(i);
            if(o instanceof Project)
            {
                Project p = (Project)o;
                if(!p.isFiller())
                {
                    if(p.getId().equals(project.getId()))
                        return i;
                }
            }
        }

        // With no match the first row is selected, even when that row is a non-Project label.
        return 0;
    }

    private View itemView(int position, View convertView)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.project_spinner_row, null);
        }

        TextView projectView = (TextView) convertView.findViewById(R.id.projectName);
        TextView clientView = (TextView) convertView.findViewById(R.id.clientName);

        Object o = getItem(position);

        // Both TextViews share one row layout, so each branch sets both visibilities; a recycled
        // view may still show the other kind's text otherwise.
        if(o instanceof Project)
        {
            projectView.setText(((Project)o).getDisplayName());
            projectView.setVisibility(View.VISIBLE);
            clientView.setVisibility(View.GONE);
        }
        else
        {
            clientView.setText(o.toString());
            projectView.setVisibility(View.GONE);
            clientView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }


}
