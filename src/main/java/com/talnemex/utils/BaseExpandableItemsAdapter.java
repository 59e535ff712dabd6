/*
 * Backs an ExpandableListView with a list of groups and a map from each group to its child items,
 * while subclasses supply the layouts and the binding. Positions index the group list. Each child
 * lookup goes through the group object found at that position into the map. Views are inflated
 * once and given a holder tag built by the subclass; on reuse, only the fill step runs, using the
 * stored tag.
 */
package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseExpandableItemsAdapter<Item, Group> extends BaseExpandableListAdapter {
    /**
     * Held by reference, not copied, as is the map when one is passed in, so the caller's later
     * edits to either change what the adapter reports.
     */
    private final List<Group> mGroups;
    private final Map<Group, List<Item>> mData;
    private final LayoutInflater mInflater;

    public BaseExpandableItemsAdapter(LayoutInflater inflater, List<Group> groups, Map<Group, List<Item>> data) {
        mGroups = groups;
        mInflater = inflater;
        mData = initMap(groups, data);
    }

    /**
     * Returns the given map unchanged when it is not null. Otherwise it builds one with an empty
     * list per group, so every group starts with zero children. Duplicate groups share one map
     * entry.
     */
    public Map<Group, List<Item>> initMap(List<Group> groups,
            Map<Group, List<Item>> data) {
        if (data == null) {
            data = new HashMap<Group, List<Item>>(groups.size());
            for (Group group : groups) {
                data.put(group, new ArrayList<Item>());
            }
        }
        return data;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // A group with no entry in the map counts as having no children rather than failing.
        final List<Item> items = mData.get(getGroup(groupPosition));
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return getGroupItem(groupPosition);
    }

    public Group getGroupItem(final int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    public Item getChildItem(final int groupPosition, final int childPosition) {
        final List<Item> items = mData.get(getGroupItem(groupPosition));
        // Returns null when the group has no list, but an out-of-range childPosition still throws
        // from List.get.
        return items == null ? null : items.get(childPosition);
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids are built from positions alone, which is why hasStableIds reports false: moving an
        // item changes its id.
        return getCombinedGroupId(groupPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return getCombinedChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        final Object tag;
        if (convertView == null) {
            // No view types are declared, so a recycled convertView may have been inflated from
            // another position's layout. fillData must therefore cope with any tag createGroupTag
            // can return.
            convertView = mInflater.inflate(getLayoutRes(groupPosition), parent, false);
            tag = createGroupTag(convertView, groupPosition, isExpanded);
            convertView.setTag(tag);
        } else {
            tag = convertView.getTag();
        }
        // Runs on both fresh and recycled views, so all per-position binding belongs here rather
        // than in createGroupTag.
        fillData(tag, groupPosition, isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        final Object tag;
        if (convertView == null) {
            // The same recycling rule as for groups applies: the tag stored here is reused for
            // whichever child is later bound to this view.
            convertView = mInflater.inflate(getLayoutRes(groupPosition, childPosition), parent,
                    false);
            tag = createChildTag(convertView, groupPosition, childPosition);
            convertView.setTag(tag);
        } else {
            tag = convertView.getTag();
        }
        fillData(tag, groupPosition, childPosition);
        return convertView;
    }

    protected abstract Object createChildTag(View view, int groupPosition, int childPosition);

    protected abstract Object createGroupTag(View view, int groupPosition, boolean isExpanded);

    protected abstract void fillData(Object tag, int groupPosition, int childPosition);

    protected abstract void fillData(Object tag, int groupPosition, boolean isExpanded);

    protected abstract int getLayoutRes(final int groupPosition,
            final int childPosition);

    protected abstract int getLayoutRes(final int groupPosition);
}
