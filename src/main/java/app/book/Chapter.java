/*
 * Represents one row of a linked-list table in a book's SQLite file, where each row names its
 * successor in _next and -1 ends the chain. The name, count and selection are cached in fields,
 * and their setters store to the row only when write is true, so a loader can fill them from a
 * cursor without writing back. The value column passes through ContentCodec on write and on read.
 * Each method that can touch the database first calls ensureOpen, which reopens the file from
 * StoragePaths.bookDir() plus fileName when the handle is null or closed.
 */
package app.book;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import codec.ContentCodec;

public class Chapter {
	private SQLiteDatabase database = null;
	private String fileName = null;
	private String chapterName = null;
	private String tableName = null;
	/**
	 * -1 until setId or the constructor supplies the row's _id; every row update and query matches
	 * on it.
	 */
	private int id = -1;
    private int count = 0;
    private int next = 0;
    private int selection = 0;

	Chapter(SQLiteDatabase database) {
		this(database, null, null, -1, null);
	}
	
	Chapter(SQLiteDatabase database, String fileName, String chapterName, int id, String tableName) {
		this.database = database;
		this.fileName = fileName;
		this.chapterName = chapterName;
		this.id = id;
		this.tableName = tableName;
	}
	
	public String getChapterName() {
		return chapterName;
	}
	
	public void setId(int i) {
		id = i;
	}
	
	public void setFileName(String n) {
		fileName = n;
	}
	
	/**
	 * Negative counts are refused, and even with write false the database must open, or the cached
	 * count stays as it was.
	 */
	public boolean setCount(int c, boolean write) {
		if (c < 0) {
			return false;
		}
		
		if (!ensureOpen()) {
			return false;
		}

		if (write) {
			try {
				database.execSQL("update "+tableName+" set count=?"+" where _id='"+id+"'",new Object[]{ String.valueOf(c)});
			} catch (SQLException e) {
				return false;
			}
		}
		
		count = c;
		return true;
	}
	
	/**
	 * An empty name is refused before the database is touched, and a failed update leaves the
	 * cached name unchanged.
	 */
	public boolean setChapterName(String n, boolean write) {
		if (n.length() == 0) {
			return false;
		}
		
		if (!ensureOpen()) {
			return false;
		}

		if (write) {
			try {
				database.execSQL("update "+tableName+" set chaptername=?"+" where _id='"+id+"'",new Object[]{ n});
			} catch (SQLException e) {
				return false;
			}
		}
		
		chapterName = n;
		return true;
	}
	
	public void setTableName(String t) {
		tableName = t;
	}
	
	public boolean ensureOpen() {
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(StoragePaths.bookDir()+fileName,
                null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		if (database == null || !database.isOpen()) {
			return false;
		}
		return true;
	}
	
	public boolean setSelection(int n, boolean write) {
		if (n < 0) {
			return false;
		}
		
		if (!ensureOpen()) {
			return false;
		}
		
		if (write) {
			try {
				database.execSQL("update "+tableName+" set selection=?"+" where _id='"+id+"'",new Object[]{ n});
			} catch (SQLException e) {
				return false;
			}
		}
		
		selection = n;
		return true;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Unlike the other setters this one always writes and keeps no cached copy; the text is
	 * encoded by ContentCodec first, and an exception from the codec or from SQLite gives false.
	 */
	public boolean setValue(String v) {
		if (!ensureOpen()) {
			return false;
		}

		try {
			database.execSQL("update "+tableName+" set value=?"+" where _id='"+id+"'",new Object[]{ ContentCodec.encode(v)});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getCount() {
		return count;
	}

	public int getSelection() {
		return selection;
	}

	/**
	 * Returns "" for a NULL value, and null when the database can't be opened, the row is gone or
	 * decoding fails.
	 */
	public String getValue() {
		if (!ensureOpen()) {
			return null;
		}
		
		String message = null;
		
		Cursor c = database.query(tableName, null, "_id=?", new String[]{String.valueOf(id)},
                null, null, null);
		if (c == null) {
			return null;
		}
		
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		int i = c.getColumnIndex("value");
		if (c.isNull(i)) {
			c.close();
			return "";
		} else {
			try {
				// If decoding throws, message stays null, so a value that cannot be decoded reads
				// the same as a missing row.
				message = ContentCodec.decode(c.getBlob(i));
			} catch (Exception e) {
				e.printStackTrace();
			}

			c.close();
		}
		return message;
	}

	/**
	 * Unlinks this row: it reads the successor, points any row whose _next is this id at that
	 * successor, then deletes the row. For a chain 1 -> 5 -> 7, deleting 5 sets row 1's _next to
	 * 7. getNext must run before the delete because it queries this row; a NULL _next writes -1,
	 * making the predecessor the chain's end.
	 */
	public boolean delete() {
		if (!ensureOpen()) {
			return false;
		}

		int _next = getNext();
		try {
			database.execSQL("update "+tableName+" set _next=?"+" where _next='"+id+"'",new String[]{String.valueOf(_next)});
			database.execSQL("delete from "+tableName+" where _id='"+id+"'");
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads _next from the database on every call and caches it in next. Returns -1 when the value
	 * is NULL, the row is gone or the database can't be opened.
	 */
	public int getNext() {
        if (!ensureOpen()) {
            return -1;
        }

        Cursor c = database.query(tableName, null, "_id=?", new String[]{String.valueOf(id)},
          null, null, null);

        if (c == null) {
            return  -1;
        }

        int i = c.getColumnIndex("_next");
        if (!c.moveToFirst() || c.isNull(i)) {
            c.close();
            return -1;
        } else {
            next = c.getInt(i);
            c.close();
        }
        return next;
    }
}
