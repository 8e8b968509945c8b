package undo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the undo library that the writing screen uses: it follows the edits of one
 * EditText. clearHistory() forgets them, undo() undoes the last edit, redo() redoes the last
 * undone one.
 */
public class UndoManager {
	private static class Edit {
		final int start;
		final CharSequence before;
		final CharSequence after;

		Edit(int start, CharSequence before, CharSequence after) {
			this.start = start;
			this.before = before;
			this.after = after;
		}
	}

	private final EditText editText;
	private final List<Edit> done = new ArrayList<>();
	private final List<Edit> undone = new ArrayList<>();
	private boolean replaying = false;

	public UndoManager(EditText editText) {
		this.editText = editText;
		editText.addTextChangedListener(new TextWatcher() {
			private CharSequence before;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				before = s.subSequence(start, start + count).toString();
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (replaying)
					return;
				done.add(new Edit(start, before, s.subSequence(start, start + after).toString()));
				undone.clear();
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void clearHistory() {
		done.clear();
		undone.clear();
	}

	public void undo() {
		if (done.isEmpty())
			return;
		Edit edit = done.remove(done.size() - 1);
		replace(edit.start, edit.after, edit.before);
		undone.add(edit);
	}

	public void redo() {
		if (undone.isEmpty())
			return;
		Edit edit = undone.remove(undone.size() - 1);
		replace(edit.start, edit.before, edit.after);
		done.add(edit);
	}

	private void replace(int start, CharSequence from, CharSequence to) {
		replaying = true;
		editText.getText().replace(start, start + from.length(), to);
		replaying = false;
		editText.setSelection(start + to.length());
	}
}
