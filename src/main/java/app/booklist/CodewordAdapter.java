/*
 * Expandable-list adapter over a shared list of volume groups, each holding its chapters, with one
 * selected chapter and an edit mode. Group and child insert and remove calls change the list in
 * place, adjust selectedGroup and selectedChild so the highlight follows the same chapter, and
 * then call notifyDataSetChanged. getGroupView and getChildView render volume headers and chapter
 * rows, show the action bar only in edit mode, and tag every action view with a ChapterPosition so
 * click handlers know the row; header rows use childIndex -1.
 */
package app.booklist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cwm.jhy.cwm.R;

import java.util.List;

public class CodewordAdapter extends BaseExpandableListAdapter {

	private List<VolumeGroup> groups;
	private Context context;
	
	private boolean editable = false;
	/**
	 * The selection is a group and child pair; -1 in either means no highlight.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;
	
	public CodewordAdapter(Context context, 
			List<VolumeGroup> groups, int selectedGroup, 
			int selectedChild, boolean editable) {
		this.groups = groups;
		this.context = context;
		this.editable = editable;
		
		this.selectedGroup = selectedGroup;
		this.selectedChild = selectedChild;
	}

	public int getSelectedChild() {
		return selectedChild;
	}

	/**
	 * Shifts selectedGroup the same way as a flat list removal: down by one if a group above it
	 * goes, or onto the new last group if the selected last group is removed. selectedChild is
	 * left as it was.
	 */
	public void removeGroup(int group) {
		if (isGroupValid(group)) {
			if (group < selectedGroup || 
					(group == groups.size() - 1 && group == selectedGroup)) {
				selectedGroup--;
			}
			groups.remove(group);
			notifyDataSetChanged();
		}
	}

	/**
	 * No range check is done, so any pair can be stored, including ones past the end.
	 */
	public void setSelected(int group, int child) {
			selectedGroup = group;
			selectedChild = child;
			notifyDataSetChanged();
	}
	
	/**
	 * Inserts after child and selects the new chapter; only the group is checked, so child + 1
	 * must not exceed the chapter count. A child of -1, the value header rows carry in their tag,
	 * puts the chapter first at index 0.
	 */
	public void addChild(int group, int child, String name, int id) {
		if (isGroupValid(group)) {
			Chapter chapter = new Chapter();
			chapter.title = name;
			chapter.index = id;
			this.selectedChild = child + 1;
			this.selectedGroup = group;
			
			this.groups.get(group).chapters.add(child + 1, chapter);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Inserts the new volume after group. The selection moves down only when group is above it;
	 * e.g. selected group 3, addGroup(1) inserts at 2 and the selection becomes 4. When group
	 * equals the selection the new volume goes below it, so no shift is needed.
	 */
	public void addGroup(int group, String name, String remark) {
		if (isGroupValid(group)) {
			if (group < selectedGroup) 
				selectedGroup++;
			
			VolumeGroup vg = new VolumeGroup();
			vg.remark = remark;
			vg.title = name;
			
			groups.add(group + 1, vg);
			notifyDataSetChanged();
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		notifyDataSetChanged();
	}

	public int getSelectedGroup() {
		return selectedGroup;
	}


	/**
	 * The selection changes only when the removal is in the selected group: a chapter above it
	 * shifts it up, and removing the selected last chapter moves it to the new last one.
	 */
	public void removeChild(int group, int child) {
		if (isChildValid(group, child)) {
			if (group == selectedGroup && (child < selectedChild ||
					(child == groups.get(group).chapters.size() - 1 &&
					child == selectedChild))) {
				this.selectedChild--;
			}
			groups.get(group).chapters.remove(child);
			notifyDataSetChanged();
		}
	}

	public boolean isGroupValid(int group) {
		return group >= 0 && group < groups.size();
	}
	
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Checks the group bound first so the chapters lookup never runs on an out-of-range group.
	 */
	public boolean isChildValid(int group, int child) {
		return group >= 0 && group < groups.size() &&
				child >= 0 && child < groups.get(group).chapters.size();
	}

	public Object getChild(int group, int child) {
		return groups.get(group).chapters.get(child);
	}

	public long getChildId(int group, int child) {
		return child;
	}
	@SuppressWarnings("deprecation")
	public View getChildView(final int group, final int child, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ChildHolder holder = new ChildHolder();
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			convertView = inflater.inflate(R.layout.codeword_elv_child,
						parent, false);
			holder.titleView = convertView.
					findViewById(R.id.codeword_child_text);
			holder.countView = convertView.
					findViewById(R.id.codeword_child_text2);
			holder.bottomLayout = convertView.
					findViewById(R.id.codeword_child_botton_layout);
			holder.background = convertView.
					findViewById(R.id.codewoed_child_layout);
			holder.renameView = convertView.
					findViewById(R.id.codeword_child_reName);
			holder.deleteView = convertView.
					findViewById(R.id.codeword_child_delete);
			holder.newChapterView = convertView.
					findViewById(R.id.codeword_child_newChapter);
			
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}	
		// Group 0 is shown without numbering; chapters in other groups get a number from their
		// position, so child 0 reads as chapter 1.
		if (group != 0)
			holder.titleView.setText("第" + (child + 1) + "章 " +
					groups.get(group).chapters.get(child).title);
		else
			holder.titleView.setText(
					groups.get(group).chapters.get(child).title);
		holder.countView.setText(
				groups.get(group).chapters.get(child).wordCount + "字");
		ChapterPosition position = new ChapterPosition();
		position.groupIndex = group;
		position.childIndex = child;
		
		holder.renameView.setTag(position);
		holder.deleteView.setTag(position);
		holder.newChapterView.setTag(position);
		
		if (editable)
			holder.bottomLayout.setVisibility(View.VISIBLE);
		else
			holder.bottomLayout.setVisibility(View.GONE);
		// Both group and child must match for the highlight, and the else branch clears the colour
		// left on a recycled row.
		if (group == selectedGroup && child == selectedChild){
			holder.background.setBackgroundColor(
					context.getResources().getColor(R.color.backgurand_btm));
		} else {
			holder.background.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	public int getChildrenCount(int group) {
		return groups.get(group).chapters.size();
	}

	public Object getGroup(int group) {
		return groups.get(group);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int group) {
		return group;
	}
	
	public View getGroupView(int group, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupHolder holder = new GroupHolder();
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.codeword_elv_head,
						parent, false);
			holder.titleView = convertView.
					findViewById(R.id.codeword_head_text);
			holder.countView = convertView.
					findViewById(R.id.codeword_head_text2);
			holder.bottomLayout = convertView.
					findViewById(R.id.codeword_head_botton_layout);
			holder.newSubView = convertView.
					findViewById(R.id.codeword_head_newSub);
			holder.newChapterView = convertView.
					findViewById(R.id.codeword_head_newChapter);
			holder.renameView = convertView.
					findViewById(R.id.codeword_head_reName);
			holder.deleteView = convertView.
					findViewById(R.id.codeword_head_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}	
		// The volume number is the group index itself, so with group 0 unnumbered the next group
		// reads as volume 1.
		if (group != 0)
			holder.titleView.setText("第" + (group) + "卷 " +
					groups.get(group).title);
		else
			holder.titleView.setText(groups.get(group).title);
		
		holder.countView.
		setText("共" + groups.get(group).chapters.size() +  "章");
		
		ChapterPosition position = new ChapterPosition();
		position.groupIndex = group;
		// -1 marks the tag as belonging to a header rather than a chapter row.
		position.childIndex = -1;
		
		holder.newSubView.setTag(position);
		holder.newChapterView.setTag(position);
		holder.renameView.setTag(position);
		holder.deleteView.setTag(position);
		if (editable)
			holder.bottomLayout.setVisibility(View.VISIBLE);
		else
			holder.bottomLayout.setVisibility(View.GONE);
		
		return convertView;
	}
	
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Caches the header row's views, including the extra new-subgroup button that chapter rows
	 * lack.
	 */
	private class GroupHolder {
		private TextView titleView;
		private TextView countView;
		
		private View bottomLayout;
		private View newSubView;
		private View newChapterView;
		private View renameView;
		private View deleteView;
		
	}
	public class ChildHolder {
		private TextView titleView;
		private TextView countView;
		
		private View bottomLayout;
		private View background;
		private View newChapterView;
		private View renameView;
		private View deleteView;
	}
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

}
