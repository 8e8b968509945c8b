/*
 * Manages one book's SQLite file, opened from StoragePaths.bookDir() plus fileName. Book-wide
 * settings live as key/value rows in _novelmessage, such as the name, times, progress, cover image
 * and four saved positions. Chapters form a linked list in _outline that starts at the head row
 * with _id 1, and sections form a second list in _Subsectionmessage that starts at the row whose
 * path is _Subsection_head, each section naming its own table. The chapters and sections fields
 * cache these lists in chain order, loaded on first use, and addChapter, addSection and the remove
 * methods change the rows and the cached list together.
 */
package app.book;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import sensitive.SensitiveWordStore;

public class NovelStore implements Serializable {
    private SQLiteDatabase database = null;
    /**
     * Cached in chain order and null until loaded; addChapter and removeChapter index into this
     * list, so a position means the same chapter here and in _outline.
     */
    private List<Chapter> chapters = null;
    private List<SubsectionStore> sections = null;
    private String fileName = null;


    public NovelStore(SQLiteDatabase database, String fileName) {
        this.database = database;
        this.fileName = fileName;
    }

    /**
     * Inserts a new section directly after section n and returns it, or null on a closed database,
     * an empty name or an SQL error. The steps: create a fresh table, add its _Subsectionmessage
     * row with section n's old successor as _next, seed the table with a head row, look up the new
     * _id, then point section n at it. n must be a valid index into the loaded sections.
     */
    public SubsectionStore addSection(int n, String str) {
        if (!ensureOpen() || str.length() == 0) {
            return null;
        }

        if (sections == null) {
            loadSections();
        }
        int next = sections.get(n).getNextId();

        int no = 1;
        String tableName = null;

        try {
            // find the first unused subsection table number
            while (SensitiveWordStore.tableExists(database, "_Subsection_"+no)) {
                no++;
            }
            // With _Subsection_1 and _Subsection_2 already present, the loop stops at 3 and the
            // table is _Subsection_3.
            tableName = "_Subsection_"+no;
            database.execSQL("create table "+tableName+"(_id integer primary key autoincrement,"
              +"chaptername text,value text,count integer,_next integer,selection integer)");
            database.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)",
              new Object[]{tableName, str, next});
            // The seeded row has _next -1, so the new section starts with an empty chain.
            database.execSQL("insert into "+tableName+"(chaptername, value, count, _next, "
              +"selection) values(?,?,?,?,?)", new Object[]{"\u7ae0\u8282\u94fe\u8868\u5934", "",0,-1,0});

            // The new row's _id is found by name. If two sections share a name, the newest row, the
            // one just inserted, comes first.
            Cursor c = database.query("_Subsectionmessage", null, "name=?", new String[]{str},
              null, null, "_id desc");
            if (c == null) {
                return null;
            }

            // The insert above has just added a row with this name, so the result of moveToFirst
            // is not checked.
            c.moveToFirst();
            int newId = c.getInt(c.getColumnIndex("_id"));
            c.close();

            // Until this update runs, section n still points to its old successor, so the new row
            // stays off the chain if anything before it fails.
            database.execSQL("update _Subsectionmessage set _next=?"+" where _id='"+sections.get(n).getRecordId()+"'",new String[]{String.valueOf(newId)});
            SubsectionStore cs = new SubsectionStore(database, tableName,newId,str,fileName);
            // Inserting at n+1 mirrors the database link, keeping list positions and chain order
            // the same.
            sections.add(n+1,cs);
            return cs;
        } catch(SQLException e) {
            return null;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The list given here must follow _outline's chain order, because addChapter and removeChapter
     * use its positions to find rows.
     */
    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * The four position setters each write a non-negative number into one _novelmessage key. The
     * update only changes a row that already exists; if the key row is missing, nothing is stored
     * and true is still returned.
     */
    public boolean setTypePosition(int pos) {
        if (pos < 0) {
            return false;
        }

        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='selectposition_type'",new Object[]{ pos});
        }catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Compresses the bitmap as JPEG at quality 80 and stores the bytes as the bookimage value,
     * which getBookImage decodes again.
     */
    public boolean setBookImage(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        if (!ensureOpen()) {
            return false;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap .CompressFormat . JPEG ,80, os );
            byte[] ar = os.toByteArray();
            database.execSQL("update _novelmessage set value=?"+" where _key='bookimage'",new Object[]{ ar});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * An empty name is refused before the database is opened.
     */
    public boolean setBookName(String name) {
        if (name.length() == 0) {
            return false;
        }
        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='bookname'",new Object[]{ name});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds a chapter row to _outline. With n of zero or more, it goes directly after chapter n.
     * With n below zero, it is linked straight after the head row (_id 1), takes the head's old
     * _next, and is added at the front of the in-memory list.
     */
    public Chapter addChapter(int n, String name) {
        if (!ensureOpen() || name.length() == 0) {
            return null;
        }
        // Loading first means chapters.get(n) below sees the current chain.
        if (chapters == null) {
            loadChapters();
        }
        Chapter ct = null;

        try {
            if (n < 0) {
                // The new row takes the head's successor, so the chapters behind it stay linked.
                database.execSQL("insert into _outline(chaptername, value, count, _next, "
                  +"selection) values(?,?,?,?,?)", new Object[]{name,null, 0,
                  new Chapter(database, fileName, null, 1, "_outline").getNext(), 0});
            } else {
                // With chapters [4, 6] and n of 0, next is 6: the new row, say 7, is inserted with
                // _next 6, row 4 is then set to _next 7, and the list becomes [4, 7, 6].
                int next = chapters.get(n).getNext();
                database.execSQL("insert into _outline(chaptername, value, count, _next, "
                  +"selection) values(?,?,?,?,?)", new Object[]{name,null, 0,next, 0});
            }

            // The id is found by chapter name. With duplicate names, the newest row, the one just
            // inserted, comes first.
            Cursor c = database.query("_outline", null, "chaptername=?", new String[]{name}, null,
              null, "_id desc");
            if (c == null) {
                return null;
            }

            c.moveToFirst();
            int newId = c.getInt(c.getColumnIndex("_id"));
            c.close();

            if (n < 0) {
                // For n below zero with head 1 -> 4 -> 6, the new row 7 was stored with _next 4;
                // this update makes the head point to 7, so the list becomes [7, 4, 6].
                database.execSQL("update _outline set _next=?"+" where _id='1'",new String[]{String.valueOf(newId)});
                ct = new Chapter(database, fileName, name, newId, "_outline");
                chapters.add(0, ct);
            } else {
                database.execSQL("update _outline set _next=?"+" where _id='"+chapters.get(n).getId()+"'",new String[]{String.valueOf(newId)});
                ct = new Chapter(database, fileName, name, newId, "_outline");
                chapters.add(n+1,ct);

            }
        } catch (SQLException e) {
            // An SQL error at any step returns null; the in-memory list is changed only after the
            // last update has succeeded.
            ct = null;
        }
        return ct;
    }

    public void setSections(List<SubsectionStore> sections) {
        this.sections = sections;
    }

    /**
     * Reopens read-write when the handle is null or was closed, for instance by close(); returns
     * true only if a handle is open afterwards.
     */
    public boolean ensureOpen() {
        if (database == null || !database.isOpen()) {
            String dir = StoragePaths.bookDir();
            database = SQLiteDatabase.openDatabase(dir +
              fileName, null, SQLiteDatabase.OPEN_READWRITE);
        }

        if (database == null || !database.isOpen()) {
            return false;
        }

        return true;
    }

    public boolean setGroupPosition(int pos) {
        if (pos < 0) {
            return false;
        }

        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='selectposition_group'", new Object[]{pos});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Stores the text as given; an empty string is refused, so the time key cannot be cleared
     * through this method.
     */
    public boolean setTime(String time) {
        if (time.length() == 0) {
            return false;
        }
        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='time'",new Object[]{ time});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the bookname value as text, giving null when it is NULL or the database cannot be
     * opened.
     */
    public String getBookName() {
        if (!ensureOpen()) {
            return null;
        }

        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"bookname"},
          null, null, null);
        if (c == null) {
            return null;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        String str = null;
        if (c.isNull(i)) {
            c.close();
        } else {
            str = c.getString(i);
            c.close();
        }
        return str;
    }

    public boolean setChildPosition(int pos) {
        if (pos < 0) {
            return false;
        }

        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='selectposition_child'",new Object[]{ pos});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    public boolean setProgress(String progress) {
        if (progress.length() == 0) {
            return false;
        }
        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='progress'", new Object[]{progress});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Decodes the stored bytes with BitmapFactory; a NULL value gives null.
     */
    public Bitmap getBookImage() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"bookimage"},
                null, null, null);
        c.moveToFirst();
        if (c == null) {
            return null;
        }
        int i = c.getColumnIndex("value");
        if (c.isNull(i)) {
            c.close();
            return  null;
        } else {
            byte[] ar = c.getBlob(i);
            c.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(ar, 0, ar. length );
            return bmp;
        }
    }

    public boolean setOutlinePosition(int pos) {
        if (pos < 0) {
            return false;
        }

        if (!ensureOpen()) {
            return false;
        }
        try {
            database.execSQL("update _novelmessage set value=?"+" where _key='selectposition_outline'",new Object[]{ pos});
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern as getBookName for the time key: the text value, or null when it is NULL.
     */
    public String getTime() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"time"}, null,
            null, null);
        if (c == null) {
            return null;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        String str = null;
        if (c.isNull(i)) {
            c.close();
        } else {
            str = c.getString(i);
            c.close();
        }
        return str;
    }

    /**
     * The section's own removal runs first, and the cached entry is dropped only when
     * deleteSubsection reports success, so on failure the list still holds it.
     */
    public boolean removeSection(int pos) {
        if (!ensureOpen()) {
            return false;
        }

        if (sections == null) {
            loadSections();
        }

        if (!sections.get(pos).deleteSubsection()) {
            return false;
        }

        sections.remove(pos);
        return true;
    }

    public String getProgress() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"progress"}, null,
            null, null);
        if (c == null) {
            return null;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        String str = null;
        if (c.isNull(i)) {
            c.close();
        } else {
            str = c.getString(i);
            c.close();
        }
        return str;
    }

    /**
     * Chapter.delete relinks the predecessor to the successor and removes the row; the list entry
     * goes only after that succeeds, so positions keep matching the chain.
     */
    public boolean removeChapter(int pos) {
        if (!ensureOpen()) {
            return false;
        }

        if (chapters == null) {
            loadChapters();
        }

        if (!chapters.get(pos).delete()) {
            return false;
        }

        chapters.remove(pos);
        return true;
    }

    /**
     * Unlike the other text getters, this checks the row count, so a missing createtime row also
     * yields null.
     */
    public String getCreateTime() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"createtime"},
                null, null, null);
        if (c == null) {
            return null;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        String str = null;
        if (c.getCount() <= 0) {
            c.close();
        } else if (c.isNull(i)) {
            c.close();
        } else {
            str = c.getString(i);
            c.close();
        }

        return str;
    }

    /**
     * Sums the count of every chapter in every section, reading each section's getSubsections
     * list. For two sections whose chapters count 100 and 50, and 30, the result is 180. The
     * sections cache is cleared afterwards, so the next getSections or section edit reloads from
     * the database.
     */
    public int getTotalCount() {
        if (!ensureOpen()) {
            return -1;
        }

        getSections();

        int result = 0;
        for (int i=0;i<sections.size();i++) {
            List<Chapter> cs = sections.get(i).getSubsections();
            for (int j=0;j<cs.size();j++) {
                result += cs.get(j).getCount();
            }
        }
        sections = null;
        return result;
    }

    /**
     * Clearing the field makes the next ensureOpen reopen the file. Chapter objects built on this
     * handle find it closed and reopen their own copy in their ensureOpen.
     */
    public void close() {
        if (database == null) {
            return;
        }

        database.close();
        database = null;
    }

    /**
     * Walks the section chain from the head row's _next, querying one row per step, until _next is
     * -1 or a row is missing. If the head row is absent, reading it throws; that is caught and
     * null is returned with the cache untouched. An existing list is cleared and refilled rather
     * than replaced, so callers holding it see the new contents.
     */
    public List<SubsectionStore> loadSections() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_Subsectionmessage", null, "path=?", new String[]{"_Subsection_head"}, null, null, null);
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        int _next = 0;
        try {
            _next = c.getInt(c.getColumnIndex("_next"));
        } catch (RuntimeException e) {
            Log.e("出错", "getAllSubsections: ", e);
            c.close();
            return null;
        }
        c.close();

        if (sections == null) {
            sections = new ArrayList<SubsectionStore>();
        } else {
            sections.clear();
        }

        while(_next != -1) {
            c = database.query("_Subsectionmessage", null, "_id=?", new String[]{String.valueOf(_next)}, null, null, null);
            if (c == null) {
                break;
            }

            if (c.getCount() == 0) {
                c.close();
                break;
            }

            c.moveToFirst();
            // _next is read before the checks below, so a row skipped by continue still advances
            // the walk instead of looping on the same id.
            _next = c.getInt(c.getColumnIndex("_next"));

            String str = c.getString(c.getColumnIndex("_id"));
            if (str.length() == 0) {
                c.close();
                continue;
            }

            SubsectionStore cs = new SubsectionStore(database);
            cs.setFileName(fileName);
            cs.setRecordId(Long.valueOf(str));

            str = c.getString(c.getColumnIndex("path"));
            if (str.length() == 0) {
                c.close();
                continue;
            }
            cs.setTableName(str);

            str = c.getString(c.getColumnIndex("name"));
            if (str.length() == 0) {
                c.close();
                continue;
            }
            cs.setChapterName(str, false);
            c.close();

            sections.add(cs);
        }
        return sections;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Rebuilds the chapter list by following _next from the head row _id 1 in _outline until -1 or
     * a missing row. The head itself is not added, so the list holds only real chapters. Each
     * Chapter gets its id, name, count and selection from its row, set with write false so nothing
     * is written back.
     */
    public List<Chapter> loadChapters() {
        if (!ensureOpen()) {
            return null;
        }
        Cursor c = database.query("_outline", null, "_id=?", new String[]{"1"}, null, null, null);
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        int _next = c.getInt(c.getColumnIndex("_next"));
        c.close();

        if (chapters == null) {
            chapters = new ArrayList<Chapter>();
        } else {
            chapters.clear();
        }

        while(_next != -1) {
            c = database.query("_outline", null, "_id=?", new String[]{String.valueOf(_next)},
                    null, null, null);
            if (c == null) {
                break;
            }

            if (c.getCount() == 0) {
                c.close();
                break;
            }

            c.moveToFirst();
            _next = c.getInt(c.getColumnIndex("_next"));

            // As in loadSections, _next is already taken, so rows with an empty id or name are
            // skipped without stopping the walk.
            String str = c.getString(c.getColumnIndex("_id"));
            if (str.length() == 0) {
                c.close();
                continue;
            }

            Chapter cs = new Chapter(database);
            cs.setFileName(fileName);
            cs.setTableName("_outline");
            cs.setId(Integer.valueOf(str));

            str = c.getString(c.getColumnIndex("chaptername"));
            if (str.length() == 0) {
                c.close();
                continue;
            }
            cs.setChapterName(str, false);

            // count is read as text and parsed with Integer.valueOf, while selection is read
            // directly as an int.
            cs.setCount(Integer.valueOf(c.getString(c.getColumnIndex("count"))), false);
            cs.setSelection(c.getInt(c.getColumnIndex("selection")), false);
            c.close();

            chapters.add(cs);
        }
        return chapters;
    }

    /**
     * Each position getter reads its key as an int and returns -1 for a NULL value or a closed
     * database, so -1 means no position is stored.
     */
    public int getTypePosition() {
        if (!ensureOpen()) {
            return -1;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"selectposition_type"}, null, null, null);
        if (c == null) {
            return -1;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        int pos = -1;
        if (c.isNull(i)) {
            c.close();
        } else {
            pos = c.getInt(i);
            c.close();
        }
        return pos;
    }

    public int getGroupPosition() {
        if (!ensureOpen()) {
            return -1;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"selectposition_group"}, null, null, null);
        if (c == null) {
            return -1;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        int pos = -1;
        if (c.isNull(i)) {
            c.close();
        }else {
            pos = c.getInt(i);
            c.close();
        }
        return pos;
    }

    public int getChildPosition() {
        if (!ensureOpen()) {
            return -1;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"selectposition_child"}, null, null, null);
        if (c == null) {
            return -1;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        int pos = -1;
        if (c.isNull(i)) {
            c.close();
        } else {
            pos = c.getInt(i);
            c.close();
        }
        return pos;
    }

    /**
     * Reads selectposition_outline, the value setOutlinePosition writes.
     */
    public int getOutlinePosition() {
        if (!ensureOpen()) {
            return -1;
        }
        Cursor c = database.query("_novelmessage", null, "_key=?", new String[]{"selectposition_outline"}, null, null, null);
        if (c == null) {
            return -1;
        }

        c.moveToFirst();
        int i = c.getColumnIndex("value");
        int pos = -1;
        if (c.isNull(i)) {
            c.close();
        } else {
            pos = c.getInt(i);
            c.close();
        }
        return pos;
    }
    
    /**
     * Loads on the first call; if loading fails, the field stays null and null is returned.
     */
    public List<Chapter> getChapters() {
        if (chapters == null) {
            loadChapters();
        }
        return chapters;
    }

    /**
     * Same lazy load for sections; getTotalCount resets this cache, so a later call here reads the
     * database again.
     */
    public List<SubsectionStore> getSections() {
        if (sections == null) {
            loadSections();
        }
        return sections;
    }
}
