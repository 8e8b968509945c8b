/*
 * Checks the two export actions reached by long-pressing a shelf row, and the import of books kept
 * in an older database layout. Export tests build a book through NovelStore, open the main screen
 * and compare the written text files exactly. Import tests write an old-layout SQLite file by hand
 * under external storage. They then either call NovelDbManager.copy directly or go through the
 * main screen's dialogs, and read the result back through the new store.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.book.*;

/** Jobs 6 and 7: exports from the book menu, import of old-version books. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Two indented paragraphs used as the first chapter's text, so both export forms can be
     * compared against it.
     */
    private static final String T = "　　一段。\n　　二段。";

    @Before
    public void setUp() throws Exception {
        TestSupport.laterStart();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void exportFromMenu(Activity_all_main main, int button) {
        // Clearing earlier toasts lets the wait below see only the toast from this export.
        ShadowToast.reset();
        ListView lv = main.findViewById(R.id.allmain_booklv);
        // Calls the long-press listener directly for row 0 to open the book menu dialog, then
        // clicks the given export button in it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void exportsEachChapterAndTheWholeBook() throws Exception {
        NovelStore store = NovelDbManager.create("书", null);
        // Section 1 is the first numbered volume; section 0 is exported as the 作品相关 folder.
        SubsectionStore first = store.getSections().get(1);
        first.getSubsections().get(0).setValue(T);
        // The chapter added here is exported as 第2章, after the existing one.
        first.addSubsection(0, "二章").setValue("二章正文");
        SubsectionStore second = store.addSection(1, "续卷");
        second.addSubsection(-1, "开端").setValue("开端正文");
        store.close();
        Activity_all_main main = TestSupport.startMain();

        exportFromMenu(main, R.id.allmain_booklist_bottommenu_button_makebooktxt);
        String dir = StoragePaths.cwmDir() + "书/";
        assertEquals("输出成功！已输出至：" + StoragePaths.cwmDir() + "书", ShadowToast.getTextOfLatestToast());
        // The unnumbered group is exported as a folder even with no chapters in it.
        assertTrue(new File(dir + "作品相关").isDirectory());
        assertEquals(T, read(dir + "第1卷 未命名分卷/第1章 未命名章节.txt"));
        assertEquals("二章正文", read(dir + "第1卷 未命名分卷/第2章 二章.txt"));
        assertEquals("开端正文", read(dir + "第2卷 续卷/第1章 开端.txt"));

        exportFromMenu(main, R.id.allmain_booklist_bottommenu_button_makebooktxt_one);
        assertEquals("输出成功！已输出至：" + StoragePaths.cwmDir() + "书.txt", ShadowToast.getTextOfLatestToast());
        // The whole-book file starts with the title in 《》 and follows every heading and text with
        // an empty line. Chapter headings repeat their volume number, and the empty first group
        // still gets its heading.
        assertEquals("《书》\n\n作品相关\n\n第1卷 未命名分卷\n\n"
                + "第1卷 第1章 未命名章节\n\n" + T + "\n\n"
                + "第1卷 第2章 二章\n\n二章正文\n\n"
                + "第2卷 续卷\n\n第2卷 第1章 开端\n\n开端正文\n\n", read(StoragePaths.cwmDir() + "书.txt"));
    }

    /**
     * Builds a book in the older layout. Book data sits as key/value rows in _novelmessage, and
     * _Subsectionmessage has one row per volume naming its table and order. Each volume has its
     * own table, and _outline has the same shape.
     */
    private static File writeOldBook() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cwm.chapter/CWM/book");
        dir.mkdirs();
        File file = new File(dir, "old.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table _novelmessage(_id integer primary key autoincrement, _key text, value text)");
        db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"bookname", "老书"});
        db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"bookimage", null});
        // This progress value must come through the import unchanged.
        db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"progress", "第一卷 第二章"});
        db.execSQL("insert into _novelmessage(_key, value) values(?,?)", new Object[]{"time", "2018年01月01日 10:00:00"});
        db.execSQL("create table _Subsectionmessage(_id integer primary key autoincrement, path text, name text, _order integer)");
        String table = "(_id integer primary key autoincrement, chaptername text, value text, count integer, _order integer, selection integer)";
        db.execSQL("create table _Subsection_0" + table);
        db.execSQL("create table _Subsection_1" + table);
        db.execSQL("create table _outline" + table);
        // rows stored out of order: _order decides
        db.execSQL("insert into _Subsectionmessage(path, name, _order) values(?,?,?)", new Object[]{"_Subsection_1", "第一卷", 2});
        db.execSQL("insert into _Subsectionmessage(path, name, _order) values(?,?,?)", new Object[]{"_Subsection_0", "作品相关", 1});
        String row = "(chaptername, value, count, _order, selection) values(?,?,?,?,?)";
        // The second chapter carries selection 1, which is checked after import.
        db.execSQL("insert into _Subsection_1" + row, new Object[]{"第二章", "乙文", 2, 2, 1});
        db.execSQL("insert into _Subsection_1" + row, new Object[]{"第一章", "甲文", 2, 1, 0});
        // A NULL outline value must come back as an empty string.
        db.execSQL("insert into _outline" + row, new Object[]{"暗线", null, 0, 2, 0});
        db.execSQL("insert into _outline" + row, new Object[]{"主线", "大纲文", 3, 1, 0});
        db.close();
        return file;
    }

    @Test
    public void aCopyThatFailsLeavesNoHalfBook() {
        File old = writeOldBook();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Unlike the other volume tables, this one has no selection column. The copy is expected
        // to fail on it.
        db.execSQL("create table _Subsection_2(_id integer primary key autoincrement, chaptername text, value text, count integer, _order integer)");
        db.execSQL("insert into _Subsection_2(chaptername, value, count, _order) values(?,?,?,?)", new Object[]{"章", "文", 1, 1});
        db.execSQL("insert into _Subsectionmessage(path, name, _order) values(?,?,?)", new Object[]{"_Subsection_2", "第二卷", 3});
        db.close();
        assertFalse(NovelDbManager.copy(old));
        // No database file may remain after the failed copy.
        assertEquals(0, NovelDbManager.listDatabaseFiles().size());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root itself included,
     * or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    @Test
    public void importsAnOldBookFromTheMorePage() {
        Activity_all_main main = TestSupport.startMain();
        main.findViewById(R.id.allmain_more_button_findoldbook).performClick();
        // With no old-layout file present, the button only shows a toast.
        assertEquals("未检到有老版本书籍数据", ShadowToast.getTextOfLatestToast());

        writeOldBook();
        main.findViewById(R.id.allmain_more_button_findoldbook).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox noMore = find(ask.getWindow().getDecorView(), CheckBox.class);
        assertEquals("不再提示", noMore.getText().toString());
        noMore.performClick();
        // Checking the box stores isNoChickOldBook in the Setting preferences at once, before the
        // dialog is confirmed.
        assertTrue(main.getSharedPreferences("Setting", 0).getBoolean("isNoChickOldBook", false));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list dialog comes from posted work, so the main looper is run until idle before it
        // is read.
        ShadowLooper.idleMainLooper();

        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(choose.getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tip view hides once the shelf holds a book, which marks the import as finished.
        TestSupport.waitFor(() -> main.findViewById(R.id.allmain_tip).getVisibility() == View.GONE);

        // The imported book is opened by the file name kept in the shelf list's first entry.
        NovelStore book = NovelDbManager.open(Activity_all_main.bookList.get(0).extra);
        assertEquals("老书", book.getBookName());
        assertEquals("第一卷 第二章", book.getProgress());
        List<SubsectionStore> volumes = book.getSections();
        assertEquals(2, volumes.size());
        assertEquals("作品相关", volumes.get(0).getChapterName());
        // The old 作品相关 volume has no table rows, so it comes across empty.
        assertEquals(0, volumes.get(0).getSubsections().size());
        assertEquals("第一卷", volumes.get(1).getChapterName());
        // 第一章 comes first although its row was inserted second.
        List<Chapter> chapters = volumes.get(1).getSubsections();
        assertEquals(2, chapters.size());
        assertEquals("第一章", chapters.get(0).getChapterName());
        assertEquals("甲文", chapters.get(0).getValue());
        assertEquals("第二章", chapters.get(1).getChapterName());
        assertEquals("乙文", chapters.get(1).getValue());
        assertEquals(1, chapters.get(1).getSelection());
        List<Chapter> outline = book.getChapters();
        assertEquals(2, outline.size());
        assertEquals("主线", outline.get(0).getChapterName());
        assertEquals("大纲文", outline.get(0).getValue());
        assertEquals("暗线", outline.get(1).getChapterName());
        assertEquals("", outline.get(1).getValue());
        book.close();
    }
}
