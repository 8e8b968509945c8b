/*
 * Keeps an ordered list of chapters stored as rows of one SQLite table, where each row is chained
 * to the next through a _next column, starting from a head row whose _id is 1. This store's own
 * record sits in the _Subsectionmessage table. Before each operation the methods call
 * openDatabase, which reopens the read-write file under the book directory if the handle is
 * missing or closed. The in-memory subsections list is filled on first use by loadSubsections
 * walking the chain, and addSubsection and removeSubsection keep it in step with the rows.
 */
package app.book;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SubsectionStore {
	
	private String tableName;
	private long recordId;
	private String chapterName;
	private String dbName;
	private SQLiteDatabase database;
	/**
	 * Written only by getNextId, which stores the last _next it read here.
	 */
	private int lastNextId;
	/**
	 * Stays null until loadSubsections first runs; after that the same list object is reused on
	 * every reload.
	 */
	private List<Chapter> subsections;
	
	SubsectionStore(SQLiteDatabase db, String tableName, long recordId,
			String chapterName, String fileName) {
		this.database = db;
		this.tableName = tableName;
		this.chapterName = chapterName;
		this.recordId = recordId;
		this.dbName = fileName;
	}
	
	/**
	 * Leaves the table, chapter and file names null and recordId at -1, so they must be set
	 * through the setters before table or file operations.
	 */
	SubsectionStore(SQLiteDatabase db) {
		this(db, null, -1, null, null);
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public long getRecordId() {
		return recordId;
	}
	
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	
	public void setFileName(String fileName) {
		this.dbName = fileName;
	}
	
	public String getChapterName() {
		return chapterName;
	}
	
	/**
	 * Returns false for an empty name or a database that can't be opened. With saveDB false only
	 * the field changes. The field is assigned after the update, so an SQLException leaves the old
	 * name in place.
	 */
	public boolean setChapterName(String chapterName, boolean saveDB) {
		if (chapterName.length() == 0 || !openDatabase()) {
			return false;
		}
		try {
			if (saveDB) {
				String sql = "update _Subsectionmessage set name=? where _id='" + recordId + "'";
				database.execSQL(sql, new Object[]{chapterName});
			}
			this.chapterName = chapterName;
		} catch (SQLException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true at once if the current handle is open. Otherwise it opens bookDir plus dbName
	 * read-write and reports whether the new handle is open.
	 */
	public boolean openDatabase() {
		boolean result = true;
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(
					StoragePaths.bookDir() + dbName, null,
					SQLiteDatabase.OPEN_READWRITE);
			result = database != null && database.isOpen();
		}
		return result;
	}
	
	public boolean deleteSubsection() {
		boolean result = true;
		if (!openDatabase()) {
			result = false;
		} else {
			// The successor must be read before the row is deleted, because the row that pointed
			// at this record is then pointed past it. For example, in the chain 3→5→8 with
			// recordId 5, row 3 gets _next 8.
			int nextId = getNextId();
			try {
				database.execSQL("update _Subsectionmessage set _next=? where _next='"
						+ recordId + "'", new String[]{String.valueOf(nextId)});
				database.execSQL("delete from _Subsectionmessage where _id='" + recordId + "'");
				database.execSQL("drop table " + tableName);
			} catch (SQLException e) {
				// Any SQLException skips the statements that follow it and makes the method return
				// false.
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Returns this record's _next from _Subsectionmessage. It also returns -1 when the database
	 * can't be opened or the query gives no cursor.
	 */
	public int getNextId() {
		int result = -1;
		if (!openDatabase()) {
			result = -1;
		} else {
			Cursor cursor = database.query("_Subsectionmessage", null, "_id=?",
					new String[]{String.valueOf(recordId)}, null, null, null);
			if (cursor == null) {
				result = -1;
			} else {
				int columnIndex = cursor.getColumnIndex("_next");
				// A null _next or a missing row gives -1, the same value as the end of the chain.
				if (!cursor.moveToFirst() || cursor.isNull(columnIndex)) {
					cursor.close();
					result = -1;
				} else {
					lastNextId = cursor.getInt(columnIndex);
					cursor.close();
					result = lastNextId;
				}
			}
		}
		return result;
	}
	
	/**
	 * Inserts a row after the chapter at index, or after the head row when index is negative, then
	 * splices it into the chain. For example, with index 0 and list A(4)→B(7), the new row gets
	 * _next 7, say it receives id 9, then A's _next becomes 9 and the new chapter goes to list
	 * position 1. Returns null for an empty name, a database that can't be opened, or any
	 * RuntimeException.
	 */
	public Chapter addSubsection(int index, String chapterName) {
		Chapter result;
		if (!openDatabase()) {
			result = null;
		} else if (chapterName.length() == 0) {
			result = null;
		} else {
			if (subsections == null) {
				loadSubsections();
			}
			try {
				if (index < 0) {
					// The new row takes the head's successor, so the chapters behind it stay linked.
					String sql = "insert into " + tableName + "(chaptername, value, count, _next, selection) "
							+ "values(?,?,?,?,?)";
					database.execSQL(sql,
							new Object[]{chapterName, null, 0, new Chapter(database, dbName, null, 1, tableName).getNext(), 0});
				} else {
					// An index outside the loaded list throws here, and the catch below turns that
					// into null.
					int nextId = subsections.get(index).getNext();
					String sql = "insert into " + tableName + "(chaptername, value, count, _next, selection) "
							+ "values(?,?,?,?,?)";
					database.execSQL(sql,
							new Object[]{chapterName, null, 0, nextId, 0});
				}
				// The new id is read back by name, so with a duplicate name the newest matching
				// row, the one just inserted, is taken.
				Cursor cursor = database.query(tableName, null, "chaptername=?",
						new String[]{chapterName}, null, null, "_id desc");
				if (cursor == null) {
					result = null;
				} else {
					cursor.moveToFirst();
					int chapterId = cursor.getInt(cursor
								.getColumnIndex("_id"));
					cursor.close();
					if (index < 0) {
						// A negative index points the head row at the new row, which takes the
						// head's old _next, and puts it first in memory.
						database.execSQL(
								"update " + tableName + " set _next=? where _id='1'",
								new String[]{String.valueOf(chapterId)});
						Chapter subsection = new Chapter(database, dbName, chapterName,
								chapterId, tableName);
						subsections.add(0, subsection);
						result = subsection;
					} else {
						database.execSQL(
								"update " + tableName + " set _next=? where _id='"
										+ subsections.get(index).getId() + "'",
								new String[]{String.valueOf(chapterId)});
						Chapter subsection = new Chapter(database, dbName, chapterName,
								chapterId, tableName);
						subsections.add(index + 1 , subsection);
						result = subsection;
					}
				}
			} catch (RuntimeException e) {
				result = null;
			}
		}
		return result;
	}
	
	// Remove the subsection at index
	public boolean removeSubsection(int index) {
		boolean result;
		if (!openDatabase()) {
			result = false;
		} else {
			if (subsections == null) {
				loadSubsections();
			}
			
			// The row itself is removed by the Chapter's own delete. The list entry is dropped
			// only when that call succeeds, so a failed delete leaves the list unchanged.
			if (!subsections.get(index).delete()) {
				result = false;
			} else {
				subsections.remove(index);
				result = true;
			}
		}
		return result;
	}
	
	// Rows form a linked list through _next, starting at the row with _id 1
	public List<Chapter> loadSubsections() {
		List<Chapter> chapters = null;
		if (openDatabase()) {
			Cursor cursor = database.query(tableName, null, "_id=?",
					new String[]{"1"}, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// The head row's _next starts the walk; a value of -1 means the chain is empty.
				int nextId = cursor.getInt(cursor.getColumnIndex("_next"));
				cursor.close();
				if (subsections == null) {
					subsections = new ArrayList<Chapter>();
				} else {
					subsections.clear();
				}
				while (nextId != -1) {
					Cursor subsectionCursor = database.query(tableName, null, "_id=?",
							new String[]{String.valueOf(nextId)}, null, null, null);
					if (subsectionCursor == null) {
						break;
					}
					// A missing row ends the walk, and the chapters already read are kept.
					if (subsectionCursor.getCount() == 0) {
						subsectionCursor.close();
						break;
					}
					subsectionCursor.moveToFirst();
					nextId = subsectionCursor.getInt(subsectionCursor
							.getColumnIndex("_next"));
					String idStr = subsectionCursor.getString(subsectionCursor.getColumnIndex("_id"));
					// Rows with an empty _id or chaptername are skipped. nextId has already
					// advanced, so the walk still continues past them.
					if (idStr.length() == 0) {
						subsectionCursor.close();
						continue;
					}
					Chapter subsection = new Chapter(database);
					subsection.setFileName(dbName);
					subsection.setTableName(tableName);
					subsection.setId(Integer.valueOf(idStr));
					String chapterName = subsectionCursor.getString(subsectionCursor
							.getColumnIndex("chaptername"));
					if (chapterName.length() == 0) {
						subsectionCursor.close();
						continue;
					}
					subsection.setChapterName(chapterName, false);
					String countStr = subsectionCursor.getString(subsectionCursor.getColumnIndex("count"));
					subsection.setCount(Integer.valueOf(countStr), false);
					int selection = subsectionCursor.getInt(subsectionCursor.getColumnIndex("selection"));
					subsection.setSelection(selection, false);
					subsectionCursor.close();
					subsections.add(subsection);
				}
				// Hands back the cached list itself. The result is null when the database can't be
				// opened or the head query gives no cursor.
				chapters = subsections;
			}
		}
		return chapters;
	}
	
	/**
	 * Loads only while the list is still null, so a failed load is tried again on the next call.
	 */
	public List<Chapter> getSubsections() {
		if (subsections == null) {
			loadSubsections();
		}
		return subsections;
	}

}
