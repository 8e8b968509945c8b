/*
 * Adapter that turns a list of BookItem records into rows of the book list. getView inflates the
 * home row layout only when no recycled view is passed, then rewrites every field of the row from
 * the item at that position, so a reused row never keeps text or a cover from an earlier book.
 */
package app.booklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cwm.jhy.cwm.R;

import java.util.List;

public class BookListAdapter extends BaseAdapter {

	private List<BookItem> items;
	private Context context;

	public BookListAdapter(Context context, List<BookItem> items) {
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null for every position, so callers must read rows from their own list rather than
	 * through the adapter.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.allmain_home_elv,
						parent, false);
		}
		final View view = convertView;

		ImageView image = view.findViewById(R.id.book_image);
		// A null cover falls back to the default no-image drawable; because a recycled row is
		// rebuilt each time, the old bitmap is always replaced.
		if (items.get(position).cover == null)
			image.setImageResource(R.drawable.no_novel_image);
		else
			image.setImageBitmap(items.get(position).cover);
		((TextView) view.findViewById(R.id.book_textView_name))
		.setText(items.get(position).title);

		TextView progress = view
				.findViewById(R.id.book_textView_progress);
		// Both progress and updateTime must be non-null here, since length() is called on them
		// directly; an empty string shows the "none yet" text instead.
		String v = "总字数：" + items.get(position).wordCount + "字  已码至：";
		if (items.get(position).progress.length() != 0)
			progress.setText(v + items.get(position).progress);
		else
			progress.setText(v + "暂无");

		TextView time = view
				.findViewById(R.id.book_textView_time);
		if (items.get(position).updateTime.length() != 0)
			time.setText("上次修改时间：" + items.get(position).updateTime);
		else
			time.setText("上次修改时间：暂无");
		TextView createTime = view
				.findViewById(R.id.book_textView_createtime);
		// createTime, unlike the two fields above, may be null or empty, and both cases show the
		// same "none yet" text.
		if (items.get(position).createTime == null ||
				items.get(position).createTime.length() == 0)
			createTime.setText("创建本书时间：" + "暂无");
		else
			createTime.setText("创建本书时间：" + items.get(position).createTime);
		return view;
	}
}
