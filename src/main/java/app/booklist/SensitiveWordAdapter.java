/*
 * Adapter for a list of words with a check box per row that is visible only in edit mode. The
 * check state lives in each WordItem; the adapter listens to every check box and writes changes
 * back into the item at the position stored in the box's tag. Leaving edit mode clears all checks,
 * so each editing session starts with nothing selected.
 */
package app.booklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cwm.jhy.cwm.R;

import java.util.List;

public class SensitiveWordAdapter extends BaseAdapter
	implements CompoundButton.OnCheckedChangeListener {

	private List<WordItem> items;
	private Context context;

	private boolean editable;
	
	/**
	 * One row: the word shown and whether it is ticked in edit mode.
	 */
	public static class WordItem {
		public String text;
		public boolean checked;
	}
	
	public SensitiveWordAdapter(Context context,
			List<WordItem> items, boolean editable) {
		this.items = items;
		this.context = context;
		this.editable = editable;
	}
	
	public void setChecked(int position, boolean checked) {
		items.get(position).checked = checked;
		
		notifyDataSetChanged();
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Switching edit mode off resets every item's checked flag before the redraw, so hidden
		// boxes do not keep an old selection.
		if (!editable) {
			for (int i = 0; i < items.size(); i++)
				items.get(i).checked = false;
		}
			
		notifyDataSetChanged();
	}
	
	public boolean isEditable() {
		return editable;
	}
	public boolean isChecked(int position) {
		return items.get(position).checked;
	}
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.sensitive_list_layout,
						parent, false);
		}
		final View view = convertView;

		TextView textView = view
				.findViewById(R.id.sensitive_list_layout_txt);
		
		textView.setText(items.get(position).text);
		CheckBox checkBox = view
				.findViewById(R.id.sensitive_list_layout_chicked);
		
		// The tag is updated before the listener is attached and before setChecked below, so a
		// recycled box reporting a change writes to this row's item and not to the row it showed
		// before.
		checkBox.setTag(position);
		checkBox.setOnCheckedChangeListener(this);

		if (editable) {
			checkBox.setChecked(items.get(position).checked);
			checkBox.setVisibility(View.VISIBLE);
		} else {
			// In view mode the box is only hidden; its checked state is not refreshed from the
			// item.
			checkBox.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * The tag is the boxed Integer row index set in getView, used to write the new state back to
	 * that item.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		items.get((Integer) buttonView.getTag()).checked = isChecked;
		
	}
}
