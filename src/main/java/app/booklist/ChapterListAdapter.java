/*
 * Adapter for a flat chapter list that also tracks one selected row and an edit mode. The list
 * passed in is shared and changed in place by addItem and removeItem, which keep selectedPosition
 * pointing at the right row and then call notifyDataSetChanged. getView reads that index and the
 * edit flag to paint the highlight and show or hide the per-row action bar, and tags each action
 * view with the row's position.
 */
package app.booklist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cwm.jhy.cwm.R;

import java.util.List;

public class ChapterListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Chapter> items;
	
	private boolean editable = false;
	
	/**
	 * Index of the highlighted row; -1 means nothing is highlighted.
	 */
	private int selectedPosition = -1;
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	public int getSelectedPosition() {
		return selectedPosition;
	}
	public ChapterListAdapter(Context context, List<Chapter> items, 
			int selectedPosition, boolean editable) {
		this.context = context;
		this.editable = editable;
		this.items = items;
		this.selectedPosition = selectedPosition;
	}
	
	/**
	 * Inserts a new chapter just after position and selects it; e.g. with three rows, addItem(1,
	 * ...) puts the chapter at index 2 and sets the selection to 2. A position outside the list is
	 * ignored, so nothing can be added to an empty list this way.
	 */
	public void addItem(int position, String name, int id) {
		if (isValid(position)) {
			Chapter chapter = new Chapter();
			chapter.title = name;
			chapter.index = id;
			this.selectedPosition = position + 1;
			this.items.add(position + 1, chapter);
			notifyDataSetChanged();
		}
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
		notifyDataSetChanged();
	}
	
	/**
	 * Removing a row above the selection shifts the selection up by one so it stays on the same
	 * chapter; removing the selected row when it is the last one moves the selection to the new
	 * last row, e.g. four rows selected at 3, remove 3 gives selection 2. Removing a selected row
	 * in the middle keeps the index, which then lands on the following chapter.
	 */
	public void removeItem(int position) {
		if (isValid(position)) {
			if (position < selectedPosition || 
					(position == items.size() - 1 && 
					position == selectedPosition)) {
				selectedPosition--;
			}
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isValid(int position) {
		return position >= 0 && position < items.size();
	}
	
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself, boxed, rather than the Chapter.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on each call but only kept when a new view is inflated; for a
		// recycled view it is replaced by the one stored in the view's tag.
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
		
		holder.titleView.setText(items.get(position).title);
				
		holder.countView.
		setText(items.get(position).wordCount + "字");
		// Only childIndex is filled in, so groupIndex stays at its default of 0 for rows of this
		// flat list.
		ChapterPosition chapterPosition = new ChapterPosition();
		chapterPosition.childIndex = position;
		
		holder.renameView.setTag(chapterPosition);
		holder.deleteView.setTag(chapterPosition);
		holder.newChapterView.setTag(chapterPosition);
		
		if (editable)
			holder.bottomLayout.setVisibility(View.VISIBLE);
		else
			holder.bottomLayout.setVisibility(View.GONE);
		// The background is set in both branches so a recycled row that was highlighted before
		// loses the colour.
		if (position == selectedPosition){
			holder.background.setBackgroundColor(
					context.getResources().getColor(R.color.backgurand_btm));
		} else {
			holder.background.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	public class ChildHolder {
		private TextView titleView;
		private TextView countView;
		
		private View bottomLayout;
		private View background;
		private View newChapterView;
		private View renameView;
		private View deleteView;
	}
}
