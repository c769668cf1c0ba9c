/*
 * Supplies an ExpandableListView with one bold header row per string in groups. Beneath each
 * header it shows the strings that children maps to that header's text. Header and child rows are
 * inflated from their own layouts and reused when the list passes back an old view.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableHelpAdapter extends BaseExpandableListAdapter{
    private Context context;
    private List<String> groups;
    /**
     * Keyed by group title. Two groups with equal titles share one child list, and a title missing
     * from the map makes getChild and getChildrenCount throw NullPointerException.
     */
    private HashMap<String,List<String>> children;
    public ExpandableHelpAdapter(Context context, List<String> groups, HashMap<String,List<String>> children)
    {
        this.context= context;
        this.groups= groups;
        this.children = children;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Finds the child list through the group's title, then indexes it. For example, group 1
        // with child 0 reads the first entry stored under the second title.
        return this.children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        final String child= (String)getChild(groupPosition,childPosition);
        // Inflates only when the list has no row to recycle; a recycled row just has its text
        // replaced.
        if(view==null)
        {
            LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view= inflater.inflate(R.layout.listitem,null);
        }
        TextView item=(TextView)view.findViewById(R.id.lblListItem);
        item.setText(child);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        String group= (String)getGroup(groupPosition);
        if(view==null)
        {
            LayoutInflater layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view =layoutInflater.inflate(R.layout.listgroup,null);
        }
        TextView item =(TextView)view.findViewById(R.id.lblListHeader);
        item.setTypeface(null, Typeface.BOLD);
        item.setText(group);
        return view;
    }

    /**
     * IDs are plain positions, which would shift if the lists changed, so stable IDs are not
     * claimed.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
