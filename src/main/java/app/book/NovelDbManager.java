/*
 * Creates, imports, lists, opens and closes per-book SQLite files in the book directory, wrapping
 * each open connection in a NovelStore. Each book holds a key/value metadata table, a volume
 * table, one chapter table per volume and an outline table. The last three are singly linked
 * lists: a head row sits at _id 1, each row's _next holds the _id of the following row, and -1
 * ends the chain. create writes a fresh book with default contents, while copy rebuilds an
 * external database into that layout and renumbers its links. listDatabaseFiles feeds openAll,
 * whose stores closeAll releases.
 */
package app.book;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import codec.ContentCodec;

public class NovelDbManager {
	/**
	 * 打开数据库
	 * @param path 书籍目录下的数据库文件名
	 * @return 打开的数据库对象
	 */
	public static NovelStore open(String path) {
		// path is a bare file name such as "0.db", appended to bookDir, and the store keeps that
		// same name.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StoragePaths.bookDir() + path, null, SQLiteDatabase.OPEN_READWRITE);
		if (db != null) {
			return new NovelStore(db, path);
		} else {
			return null;
		}
	}

	/**
	 * 打开所有的数据库
	 * @return 数据库列表
	 */
	public static List<NovelStore> openAll() {
		List<NovelStore> novelStores = new ArrayList<>();	//要返回的列表
		List<File> list = listDatabaseFiles();	//本地的所有数据库文件

		// Each file is opened by its name alone, so it must sit directly in the book directory,
		// which listDatabaseFiles ensures.
		for (int i = 0; i < list.size(); i++)
		{
			NovelStore novelStore = open(list.get(i).getName());	//打开列表中数据库文件对应的数据库
			SQLiteDatabase.openDatabase(list.get(i).getPath(), null, SQLiteDatabase.OPEN_READWRITE).close();	//再次打开该文件，随即关闭
			// Files whose open yields null are skipped, so the result can be shorter than the file
			// list.
			if (novelStore != null) {
				novelStores.add(novelStore);
			}
		}

		return novelStores;
	}

	/**
	 * Closes every store in the list, for example the list from openAll; a null list is ignored.
	 */
	public static void closeAll(List<NovelStore> list) {
		if (list == null) return;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			NovelStore novelStore = list.get(i);
			novelStore.close();
		}
	}

	public static NovelStore create(String bookName, Bitmap bitmap) {
        // Picks the lowest free number: with 0.db and 1.db present, the new book becomes 2.db.
        int num = 0;

        while (new File(StoragePaths.bookDir() + num + ".db").exists()) {//不断循环直到找到不存在的文件名
            num++;
        }
        File file = new File(StoragePaths.bookDir() + num + ".db");
        // Opening creates the empty file, which is why the error path below deletes it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("create table _novelmessage"
                    + "(_id integer primary key autoincrement,"
                    + "_key text,"
                    + "value text)");
            // Each volume row names its chapter table in path, and _next links to the following
            // volume row.
            db.execSQL("create table _Subsectionmessage"
                    + "(_id integer primary key autoincrement,"
                    + "path text,"
                    + "name text,"
                    + "_next integer)");
            // Every chapter and outline table shares this column set; on a head row, count holds
            // the number of nodes after it.
            db.execSQL("create table _Subsection_0"
                    + "(_id integer primary key autoincrement,"
                    + "chaptername text,"
                    + "value text,"
                    + "count integer,"
                    + "_next integer,"
                    + "selection integer)");
            db.execSQL("create table _Subsection_1"
                    + "(_id integer primary key autoincrement,"
                    + "chaptername text,"
                    + "value text,"
                    + "count integer,"
                    + "_next integer,"
                    + "selection integer)");
            db.execSQL("create table _outline"
                    + "(_id integer primary key autoincrement,"
                    + "chaptername text,"
                    + "value text,"
                    + "count integer,"
                    + "_next integer,"
                    + "selection integer)");

            // Volume chain: the head (_id 1) points to _id 2 (_Subsection_0), which points to _id
            // 3 (_Subsection_1), which ends with -1; the path values must match the table names
            // created above.
            db.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)", new Object[]{"_Subsection_head", "章节链表头", 2});
            db.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)", new Object[]{"_Subsection_0", "作品相关", 3});
            db.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)", new Object[]{"_Subsection_1", "未命名分卷", -1});

            //将书名和封面图片压缩后写入数据库
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"bookname", bookName});
            // The cover is stored as JPEG at quality 80; with a null bitmap the bookimage value
            // stays null.
            byte[] aBytes = null;
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                aBytes = baos.toByteArray();
            }
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"bookimage", aBytes});
            //将当前进度置空，表示新建
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"progress", ""});
            //时间先置空
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"time", ""});

            //插入选中位置的初始值
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"selectposition_group", 1});
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"selectposition_child", 0});
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"selectposition_type", 0});
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"selectposition_outline", 0});
            // createtime records the local time as year, month, day, then hour:minute:second.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"createtime", dateFormat.format(new Date(System.currentTimeMillis()))});

            //插入各链表的头节点
            db.execSQL("insert into _Subsection_0(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"章节链表头", null, 0, -1, 0});

            // Unlike _Subsection_0 above, whose head has count 0 and _next -1, this volume starts
            // with one chapter: the head has count 1 and links to _id 2, whose _next of -1 ends
            // the chain.
            db.execSQL("insert into _Subsection_1(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"章节链表头", null, 1, 2, 0});
            db.execSQL("insert into _Subsection_1(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"未命名章节", null, 0, -1, 0});

            // The head's count of 11 matches the eleven rows that follow; they link 2→3→…→12, and
            // the last one has -1.
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"大纲链表头", null, 11, 2, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"主线", null, 0, 3, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"辅线", null, 0, 4, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"复线", null, 0, 5, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"支线", null, 0, 6, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"事件线", null, 0, 7, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"感情线", null, 0, 8, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"身世线", null, 0, 9, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"事业线", null, 0, 10, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"伙伴线", null, 0, 11, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"明线", null, 0, 12, 0});
            db.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"暗线", null, 0, -1, 0});
        } catch (SQLException e) {//创建时出现错误，删除文件
            // Closing before the delete releases the file handle, and the failure then surfaces to
            // the caller as a DatabaseException.
            db.close();
            if (file.exists()) {
                file.delete();
                throw new DatabaseException("创建途中出现错误！");
            }
        } catch (Exception e) {
            // Other exceptions are only printed, and control still reaches the return below with
            // the store.
            e.printStackTrace();
        }

        // The store gets the bare file name, matching what open expects.
        return new NovelStore(db, file.getName());
    }

    //返回一个布尔值，表示导入成功或失败
    public static boolean copy(File fromFile) {
        // fromFile is the source; the finally block closes it on every path out of the try.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fromFile, null);

        // SQL failures in the target throw. Other failures while copying return false, and the
        // partial target is deleted.
        if (db == null || !db.isOpen()) return false;

        // The target name follows the same lowest-free-number rule as create.
        int num = 0;
        while (new File(StoragePaths.bookDir() + num + ".db").exists()) {
            num++;
        }
        File file = new File(StoragePaths.bookDir() + num + ".db");
        SQLiteDatabase db_w = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db_w.execSQL("create table _novelmessage"
                    + "(_id integer primary key autoincrement,"
                    + "_key text,"
                    + "value text)");
            // Rows are copied in cursor order, with source columns 1 and 2 taken as _key and
            // value; bookimage is read as a blob so the cover bytes keep their binary form.
            Cursor nCursor = db.query("_novelmessage", null, null, null, null, null, null);
            if (nCursor != null) {
                nCursor.moveToFirst();
                for (int i = 0; i < nCursor.getCount(); i++) {
                    String _key = nCursor.getString(1);
                    if (!Objects.equals(_key, "bookimage")) {
                        db_w.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{_key, nCursor.getString(2)});
                    } else {
                        db_w.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{_key, nCursor.getBlob(2)});
                    }
                    nCursor.moveToNext();
                }
                nCursor.close();
            }

            db_w.execSQL("create table _Subsectionmessage"
                    + "(_id integer primary key autoincrement,"
                    + "path text,"
                    + "name text,"
                    + "_next integer)");
            // Source volumes are read in ascending _order, and the source's own _next values are
            // never read, so the rebuilt chain follows that order.
            Cursor sCursor = db.query("_Subsectionmessage", null, null, null, null, null, "_order ASC");
            if (sCursor != null && sCursor.getCount() > 0) {
                // The head is _id 1, and volume i (counting from 0) becomes _id i+2, so i+offset
                // (i+3) is the next volume's _id. With two volumes the chain runs head→2, 2→3,
                // 3→-1.
                db_w.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)", new Object[]{"_Subsection_head", "章节链表头", 2});
                sCursor.moveToFirst();
                for (int i = 0; i < sCursor.getCount(); i++) {
                    String path = sCursor.getString(1);
                    // count stays 0; it only fills the head of a volume whose source table has no
                    // rows.
                    int count = 0;
                    String sql = "insert into _Subsectionmessage(path, name, _next) values(?,?,?)";
                    int offset = 3;
                    if (sCursor.isLast()) {
                        db_w.execSQL(sql, new Object[]{path, sCursor.getString(2), -1});
                    } else {
                        db_w.execSQL(sql, new Object[]{path, sCursor.getString(2), i + offset});
                    }

                    // path comes from the source file, so it is quoted before being used as a
                    // table name in both databases.
                    sql = "create table " + quoteIdentifier(path)
                            + "(_id integer primary key autoincrement,"
                            + "chaptername text,"
                            + "value text,"
                            + "count integer,"
                            + "_next integer,"
                            + "selection integer)";

		            db_w.execSQL(sql);

                    sql = "insert into " + quoteIdentifier(path) + "(chaptername, value, count, _next, selection) values(?,?,?,?,?)";
                    // Chapters are read in ascending _order; the head's count is the number of
                    // source rows, and chapter j gets _id j+2 with _next j+3, except the last,
                    // which gets -1.
                    Cursor tCursor = db.query(quoteIdentifier(path), null, null, null, null, null, "_order ASC");
                    if (tCursor != null && tCursor.getCount() > 0) {
                        db_w.execSQL(sql, new Object[]{
                                "章节链表头",
                                null,
                                tCursor.getCount(),
                                2,
                                0});
                        tCursor.moveToFirst();
                        // Each value passes through ContentCodec.transform, while source columns
                        // 1, 3 and 5 are copied unchanged as chaptername, count and selection.
                        for (int j = 0; j < tCursor.getCount(); j++) {
                            if (tCursor.isLast()) {
                                db_w.execSQL(sql, new Object[]{
                                        tCursor.getString(1),
                                        ContentCodec.transform(tCursor.getString(2)),
                                        tCursor.getInt(3),
                                        -1,
                                        tCursor.getInt(5)
                                });
                            } else {
                                db_w.execSQL(sql, new Object[]{
                                        tCursor.getString(1),
                                        ContentCodec.transform(tCursor.getString(2)),
                                        tCursor.getInt(3),
                                        j + offset,
                                        tCursor.getInt(5)
                                });
                            }

                            tCursor.moveToNext();
                        }

                        tCursor.close();
                    } else {
                        // An empty or missing source table still gets a head row with count 0 and
                        // _next -1, so every volume's chain is well formed.
                        if (tCursor != null) tCursor.close();
                        db_w.execSQL(sql, new Object[]{"章节链表头", null, count, -1, 0});
                    }

                    sCursor.moveToNext();
                }

                sCursor.close();
            } else {
                if (sCursor != null) sCursor.close();
                // With no volumes, the volume table holds only the head row, with _next -1.
                db_w.execSQL("insert into _Subsectionmessage(path, name, _next) values(?,?,?)", new Object[]{"_Subsection_head", "章节链表头",  -1});
            }

            db_w.execSQL("create table _outline"
                    + "(_id integer primary key autoincrement,"
                    + "chaptername text,"
                    + "value text,"
                    + "count integer,"
                    + "_next integer,"
                    + "selection integer)");

            String sql = "insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)";
            // The outline uses the same numbering as chapters, with a literal 3 in place of
            // offset; its head row carries "_outline_head" as chaptername and the label in value.
            Cursor oCursor = db.query("_outline", null, null, null, null, null, "_order ASC");
            if (oCursor != null && oCursor.getCount() > 0) {
                db_w.execSQL(sql, new Object[]{
                        "_outline_head",
                        "大纲链表头",
                        oCursor.getCount(),
                        2,
                        0});
                oCursor.moveToFirst();
                for (int j = 0; j < oCursor.getCount(); j++) {
                    if (oCursor.isLast()) {
                        db_w.execSQL(sql, new Object[]{
                                oCursor.getString(1),
                                ContentCodec.transform(oCursor.getString(2)),
                                oCursor.getInt(3),
                                -1,
                                oCursor.getInt(5)
                        });
                    } else {
                        db_w.execSQL(sql, new Object[]{
                                oCursor.getString(1),
                                ContentCodec.transform(oCursor.getString(2)),
                                oCursor.getInt(3),
                                j + 3,
                                oCursor.getInt(5)
                        });
                    }

                    oCursor.moveToNext();
                }

                oCursor.close();
            } else {
                if (oCursor != null) oCursor.close();
                db_w.execSQL("insert into _outline(chaptername, value, count, _next, selection) values(?,?,?,?,?)", new Object[]{"_outline_head", "大纲链表头", 0, -1, 0});
            }
        } catch (SQLException e) {//创建时出现错误，删除文件
            // The partial target is closed and deleted before the DatabaseException is raised, and
            // the finally block still closes the source.
            db_w.close();
            if (file.exists()) {
                file.delete();
                throw new DatabaseException("创建途中出现错误！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            db_w.close();
            file.delete();
            return false;
        } finally {
            db.close();
        }

        // On the success path the target is closed here, leaving the new N.db for
        // listDatabaseFiles to find.
        db_w.close();

        return true;
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b" and
        // is read as one SQL identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static List<File> listDatabaseFiles()
    {
		File dir = new File(StoragePaths.bookDir());
		File[] fileList = dir.listFiles();
		List<File> list = new ArrayList<>();
		if (fileList == null) return list;	//目录不存在或无法读取
		for (int i = 0; i < fileList.length; i++)
		{
			File temp = fileList[i];
			// Only regular files at the top level are scanned; the last dot-separated part must
			// equal db in any letter case, so a.DB is kept, while a file named db is not, because
			// split yields a single part.
			if (temp.isFile())
			{
				String fileName = temp.getName();
				String[] s = fileName.split("\\.");
				if (s.length >= 2 && s[s.length - 1].toLowerCase().equals("db")) list.add(temp);
			}
		}

		return list;
	}
}
