/*
 * Drives the shelf screen (Activity_all_main) and the new-book screen through Robolectric. Books
 * are written straight to disk with NovelDbManager. The shelf is started through TestSupport and
 * waited on until loaded, and its rows are read back by building each adapter view again. Helpers
 * stand in for a long press, a bottom-menu button and the pick-then-crop chain that supplies a
 * cover. Each test then checks toasts, request and result codes, row texts and the files on disk.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;

import app.book.*;

/** Jobs 3 to 5: new book, the shelf, the book menu. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.laterStart();
    }

    /**
     * The store is closed at once, so only the file remains; the inline notes below show new files
     * named 0.db, 1.db and so on.
     */
    private static void makeBook(String name, Bitmap cover) {
        NovelDbManager.create(name, cover).close();
    }

    /** The shelf row showing the book with this title, or null. */
    private static View row(Activity_all_main main, String title) {
        // Each row is built fresh, with no recycled view, so it shows the adapter's current data.
        // The null check lets the lookup return null while the shelf has no adapter yet.
        ListView lv = main.findViewById(R.id.allmain_booklv);
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (title.equals(text(v, R.id.book_textView_name)))
                return v;
        }
        return null;
    }

    private static int position(String title) {
        // Searches the static bookList that backs the shelf. A missing title throws an
        // AssertionError carrying that title, so the failure names the book.
        for (int i = 0; i < Activity_all_main.bookList.size(); i++)
            if (title.equals(Activity_all_main.bookList.get(i).title))
                return i;
        throw new AssertionError(title);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Bitmap cover(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.book_image)).getDrawable()).getBitmap();
    }

    private static void longPress(Activity_all_main main, String title) {
        // Calls the long-click listener directly, with no row view and with the list position used
        // both as position and as id.
        ListView lv = main.findViewById(R.id.allmain_booklv);
        int p = position(title);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, p);
    }

    private static void menu(int button) {
        // After a long press, the latest dialog is the book's bottom menu, so the button is looked
        // up there.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static EditText editText(View v) {
        // Depth-first search that tries children before v itself and returns null when there is no
        // EditText; it is used because the rename field is reached through the dialog's decor
        // view.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** Picks a picture (request 20) and returns the crop (request 60) holding the bitmap. */
    private static void pickAndCrop(Activity activity, Bitmap picture) {
        // The cover flow must first ask for ACTION_PICK with request 20. The returned content URI
        // must then lead to a crop request, code 60, whose result carries the bitmap in the "data"
        // extra.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(20, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/1")));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(60, crop.requestCode);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    private static Bitmap picture() {
        // The 30-pixel width is what later cover checks look for to prove that this picture, and
        // not the default image, ended up on a row.
        return Bitmap.createBitmap(30, 40, Bitmap.Config.RGB_565);
    }

    /**
     * With 0.db deleted and 1.db kept, the new book must take the free name 0.db. An empty name
     * and the taken name 乙 must each be refused with a toast, leaving the screen open.
     */
    @Test
    public void newBookIsRefusedWithoutOrWithATakenNameAndTakesTheFirstFreeFile() {
        makeBook("甲", null); // 0.db
        makeBook("乙", null); // 1.db
        assertTrue(new File(StoragePaths.bookDir() + "0.db").delete());
        Activity_all_main main = TestSupport.startMain();

        main.findViewById(R.id.allmain_toolbutton_new).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request 10 is the code the shelf uses for the new-book screen; the same code comes back
        // as the result code at the end.
        assertEquals(10, started.requestCode);
        // The new-book screen is built from the exact intent the shelf started, so it sees
        // whatever extras the shelf put in it.
        Activity_newnovel newBook = Robolectric.buildActivity(Activity_newnovel.class, started.intent).setup().get();
        EditText name = newBook.findViewById(R.id.newnovel_editText_bookname);

        newBook.findViewById(R.id.newnovel_finish).performClick();
        assertEquals("请输入您要创建的书名", ShadowToast.getTextOfLatestToast());
        name.setText("乙");
        newBook.findViewById(R.id.newnovel_finish).performClick();
        assertEquals("您输入的书名已经存在", ShadowToast.getTextOfLatestToast());
        assertFalse(newBook.isFinishing());

        newBook.findViewById(R.id.newnovel_bookimage).performClick();
        Bitmap picture = picture();
        pickAndCrop(newBook, picture);
        // assertSame proves that the cropped bitmap itself, not a copy, is what the cover image
        // shows.
        assertSame(picture, ((BitmapDrawable) ((ImageView) newBook.findViewById(R.id.newnovel_bookimage)).getDrawable()).getBitmap());

        name.setText("丙");
        newBook.findViewById(R.id.newnovel_finish).performClick();
        assertTrue(newBook.isFinishing());
        assertEquals(10, shadowOf(newBook).getResultCode());
        assertEquals("丙", NovelDbManager.open("0.db").getBookName()); // the gap is reused

        // Hands the result back to the shelf, which must reload and show 丙 with the 30-pixel
        // cover.
        shadowOf(main).receiveResult(started.intent, 10, null);
        TestSupport.waitLoaded(main);
        View row = row(main, "丙");
        assertNotNull(row);
        assertEquals(30, cover(row).getWidth());
    }

    /**
     * The shelf is started on an empty directory, so the empty tip shows. The two books are
     * written later and appear only after a pull, which checks each row's cover, word count,
     * progress and time texts.
     */
    @Test
    public void shelfShowsEachBookAndPullToRefreshReloads() throws Exception {
        Activity_all_main main = TestSupport.startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.allmain_tip).getVisibility());

        makeBook("有封面", picture());
        makeBook("无封面", null);
        NovelStore store = NovelDbManager.open("0.db");
        // Index 1 is 未命名分卷, the first volume after 作品相关. Setting 1200 on its first chapter is what
        // the 总字数 line must report for this book.
        store.getSections().get(1).getSubsections().get(0).setCount(1200, true);
        store.setProgress("未命名分卷 未命名章节");
        store.setTime("2020年01月02日 03:04:05");
        store.close();

        // a pull ends in the layout's listener (its end animation never runs here)
        SwipeRefreshLayout refresh = main.findViewById(R.id.allmain_book_refresh);
        // The refresh listener sits in the support library's private field mListener, read here by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);
        pull.onRefresh();
        pull.onRefresh(); // a second pull while the first still loads lists no book twice
        // Waits until both books are listed and refreshing has stopped. The 300 ms sleep and the
        // second wait give a late second load time to add rows before the size is checked.
        TestSupport.waitFor(() -> Activity_all_main.bookList.size() == 2 && !refresh.isRefreshing());
        Thread.sleep(300);
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        assertEquals(2, Activity_all_main.bookList.size());

        assertEquals(View.GONE, main.findViewById(R.id.allmain_tip).getVisibility());
        View written = row(main, "有封面");
        assertEquals(30, cover(written).getWidth());
        assertEquals("总字数：1200字  已码至：未命名分卷 未命名章节", text(written, R.id.book_textView_progress));
        assertEquals("上次修改时间：2020年01月02日 03:04:05", text(written, R.id.book_textView_time));
        // The creation time is stamped when the book is made, so only its 年/月/日 shape is matched.
        assertTrue(text(written, R.id.book_textView_createtime).matches("创建本书时间：\\d{4}年\\d\\d月\\d\\d日 .*"));
        View fresh = row(main, "无封面");
        // A book made without a cover must show the no_novel_image resource on its row.
        assertEquals(R.drawable.no_novel_image, shadowOf(((ImageView) fresh.findViewById(R.id.book_image)).getDrawable()).getCreatedFromResId());
        assertEquals("总字数：0字  已码至：暂无", text(fresh, R.id.book_textView_progress));
        assertEquals("上次修改时间：暂无", text(fresh, R.id.book_textView_time));
    }

    /**
     * Covers the three book-menu actions in turn on one book. Rename refuses a blank name and
     * keeps its dialog open, then accepts 新名. The cover change reuses the pick-and-crop flow.
     * Delete asks first and then removes the file.
     */
    @Test
    public void bookMenuRenamesChangesTheCoverAndDeletes() {
        makeBook("旧名", null);
        makeBook("另一本", null);
        Activity_all_main main = TestSupport.startMain();
        // The extra field holds the book's file name, kept so the file can be reopened after the
        // rename and checked for removal after the delete.
        String file = Activity_all_main.bookList.get(position("旧名")).extra;

        longPress(main, "旧名");
        menu(R.id.allmain_booklist_bottommenu_button_Rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is found by searching the dialog's views and must start filled with the
        // current title.
        EditText name = editText(rename.getWindow().getDecorView());
        assertEquals("旧名", name.getText().toString());
        name.setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("书名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        name.setText("新名");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        TestSupport.waitLoaded(main);
        assertNotNull(row(main, "新名"));
        assertNull(row(main, "旧名"));
        // Reopening the file proves the new name was written to disk, not just shown on the row.
        assertEquals("新名", NovelDbManager.open(file).getBookName());

        longPress(main, "新名");
        menu(R.id.allmain_booklist_bottommenu_button_Reimge);
        pickAndCrop(main, picture());
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        TestSupport.waitLoaded(main);
        assertEquals(30, cover(row(main, "新名")).getWidth());
        assertNotNull(NovelDbManager.open(file).getBookImage());

        longPress(main, "新名");
        menu(R.id.allmain_booklist_bottommenu_button_Delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("任性删除", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitLoaded(main);
        // Deletion must remove the file itself and leave only the other book, both in bookList and
        // on the shelf.
        assertFalse(new File(StoragePaths.bookDir() + file).exists());
        assertEquals(1, Activity_all_main.bookList.size());
        assertNull(row(main, "新名"));
        assertNotNull(row(main, "另一本"));
    }

    /**
     * Modes 1, 2 and 3 map to the new-volume, new-chapter and new-outline buttons. Each must start
     * Activity_codeword for request 30, carrying the mode in isNew and the book as a serializable
     * NovelStore. A plain tap instead uses startActivity with isNew 0.
     */
    @Test
    public void bookMenuOpenersAndATapStartTheWritingScreen() {
        makeBook("书", null);
        Activity_all_main main = TestSupport.startMain();
        int[] buttons = {R.id.allmain_booklist_bottommenu_button_newSubsection,
                R.id.allmain_booklist_bottommenu_button_newChapter,
                R.id.allmain_booklist_bottommenu_button_newoutline};
        for (int mode = 1; mode <= 3; mode++) {
            longPress(main, "书");
            menu(buttons[mode - 1]);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Activity_codeword.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(30, started.requestCode);
            assertEquals(mode, started.intent.getIntExtra("isNew", -1));
            assertEquals("0.db", ((NovelStore) started.intent.getSerializableExtra("BookFileName")).getFileName());
        }
        ListView lv = main.findViewById(R.id.allmain_booklv);
        // A tap is a plain start, so it is read with getNextStartedActivity, not with the
        // for-result variant.
        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_codeword.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("isNew", -1));
    }
}
