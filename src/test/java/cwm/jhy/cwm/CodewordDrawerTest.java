/*
 * Exercises the navigation drawer of the writing screen, Activity_codeword. setUp makes a one-book
 * shelf and captures the intent a tap on it starts, and each test opens the screen with that
 * intent. Tests long-press a list to reach its row buttons and answer the edit or confirm dialog.
 * They then check row texts, the toolbar position line, toasts and the book as reread from its
 * file. Volumes and chapters sit in an ExpandableListView, while outline lines sit in a ListView
 * shown when tab 1 is selected.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.book.NovelDbManager;
import app.book.NovelStore;

@RunWith(RobolectricTestRunner.class)
public class CodewordDrawerTest {
    /**
     * Set once in setUp from the created store and used by every fresh reopen in the file helpers.
     */
    private String fileName;
    /**
     * The intent a shelf tap starts; its isNew must be 0, checked in setUp.
     */
    private Intent shelfIntent;
    /**
     * Holds the open writing screen so tearDown can take it through pause, stop and destroy.
     */
    private ActivityController<Activity_codeword> controller;
    private Activity_all_main main;

    @Before
    public void setUp() throws Exception {
        TestSupport.laterStart();
        NovelStore store = NovelDbManager.create("书", null);
        fileName = store.getFileName();
        store.close();
        main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        // Waits for the shelf to list exactly the one book before it is tapped.
        TestSupport.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 1);
        shelfIntent = tapBook();
        assertEquals(0, shelfIntent.getIntExtra("isNew", -1));
    }

    /**
     * Each call returns the newest started intent, so a test can call it again to reopen the book
     * as a fresh launch.
     */
    private Intent tapBook() {
        ((ListView) main.findViewById(R.id.allmain_booklv)).performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // Skipped when no screen was opened; the mode loop nulls the field after destroying each
        // screen so it is not destroyed twice.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private Activity_codeword open(Intent intent) {
        // setup carries the activity through create, start and resume, so the drawer and its lists
        // exist when the test reads them.
        controller = Robolectric.buildActivity(Activity_codeword.class, intent).setup();
        return controller.get();
    }

    /** The list's row at a flat position, laid out as the screen shows it. */
    private static View row(AbsListView list, int position) {
        // The list is measured and laid out at 480 by 4000 pixels so its rows become child views.
        // getChildAt takes an index relative to the first visible row, hence the subtraction.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void longPress(AbsListView list) {
        // Long-presses row 0, passing its laid-out view; tests then expect the row buttons'
        // containers to be visible, which press checks.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    }

    private static void press(AbsListView list, int position, int button) {
        View view = row(list, position).findViewById(button);
        // Checking that the button's parent is visible makes a click on a hidden menu fail the
        // test rather than quietly run a listener.
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        view.performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the edit dialog and presses 确定. */
    private static AlertDialog enter(String name) {
        // The dialog is returned so the caller can check whether it stayed open after a refused
        // name.
        AlertDialog dialog = dialog();
        EditText field = findEdit(dialog.getWindow().getDecorView());
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        return dialog;
    }

    private static EditText findEdit(View view) {
        // The view itself is tested before its children, so the first EditText in depth-first
        // order is returned, or null.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) view).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static String title() {
        // The AlertDialog title is read through its alertTitle view.
        return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String position(Activity_codeword a) {
        return ((TextView) a.findViewById(R.id.codeword_toolbar_textview_position)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> volumesInFile() {
        // A fresh store is opened each time, so changes the screen made must already be on disk.
        // Each volume becomes its name, a colon, then each chapter followed by a comma, e.g.
        // "未命名分卷:未命名章节,".
        NovelStore store = NovelDbManager.open(fileName);
        List<String> names = new ArrayList<>();
        for (app.book.SubsectionStore s : store.getSections()) {
            StringBuilder b = new StringBuilder(s.getChapterName()).append(':');
            for (app.book.Chapter c : s.getSubsections())
                b.append(c.getChapterName()).append(',');
            names.add(b.toString());
        }
        store.close();
        return names;
    }

    private List<String> outlinesInFile() {
        // Reads the outline line names from a freshly opened store and closes it before returning.
        NovelStore store = NovelDbManager.open(fileName);
        List<String> names = new ArrayList<>();
        for (app.book.Chapter c : store.getChapters())
            names.add(c.getChapterName());
        store.close();
        return names;
    }

    /**
     * Flat rows start as 0 作品相关, 1 第1卷 未命名分卷 and 2 its chapter, so 作品相关 is unnumbered and volume
     * numbering starts after it. The new volume is refused for a duplicate or blank name and then
     * lands at flat row 3. 作品相关 refuses both rename and delete, and deleting row 3 asks before
     * removing 第二卷.
     */
    @Test
    public void volumesAreAddedRenamedAndDeleted() {
        Activity_codeword a = open(shelfIntent);
        ExpandableListView elv = a.findViewById(R.id.codeword_navigation_ELV);
        assertEquals("作品相关", text(row(elv, 0), R.id.codeword_head_text));
        assertEquals("第1卷 未命名分卷", text(row(elv, 1), R.id.codeword_head_text));
        assertEquals("第1章 未命名章节", text(row(elv, 2), R.id.codeword_child_text));

        longPress(elv);
        press(elv, 1, R.id.codeword_head_newSub);
        AlertDialog d = enter("未命名分卷");
        assertEquals("分卷名重复", toast());
        assertTrue(d.isShowing());
        enter("  ");
        assertEquals("名称不能为空", toast());
        assertTrue(d.isShowing());
        enter("第二卷");
        assertEquals(false, d.isShowing());
        // Row 3 follows row 2, the first volume's chapter; the new volume is numbered 第2卷.
        assertEquals("第2卷 第二卷", text(row(elv, 3), R.id.codeword_head_text));
        assertEquals(List.of("作品相关:", "未命名分卷:未命名章节,", "第二卷:"), volumesInFile());

        longPress(elv);
        press(elv, 0, R.id.codeword_head_reName);
        assertEquals("作品相关无法重命名！", toast());
        longPress(elv);
        press(elv, 0, R.id.codeword_head_delete);
        assertEquals("作品相关无法删除！", toast());

        longPress(elv);
        press(elv, 1, R.id.codeword_head_reName);
        enter("开篇");
        assertEquals("第1卷 开篇", text(row(elv, 1), R.id.codeword_head_text));

        longPress(elv);
        press(elv, 3, R.id.codeword_head_delete);
        assertEquals("您确定要删除该分卷吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText());
        confirm();
        assertEquals("删除成功！", toast());
        assertEquals(2, elv.getExpandableListAdapter().getGroupCount());
        assertEquals(List.of("作品相关:", "开篇:未命名章节,"), volumesInFile());
    }

    /**
     * The head row's button appends to the end of the volume, and the child row's button inserts
     * just below that chapter. Duplicates are refused and rename keeps the chapter's place.
     * Deleting an earlier chapter renumbers the later ones, and the position line follows.
     */
    @Test
    public void chaptersAreAddedRenamedAndDeleted() {
        Activity_codeword a = open(shelfIntent);
        ExpandableListView elv = a.findViewById(R.id.codeword_navigation_ELV);
        assertEquals("位置：第1卷/第1章 未命名章节", position(a));

        longPress(elv);
        press(elv, 1, R.id.codeword_head_newChapter);
        assertEquals("在本卷末尾新建章节", title());
        AlertDialog d = enter("未命名章节");
        assertEquals("章节名重复", toast());
        assertTrue(d.isShowing());
        enter("第二章");
        assertEquals("第2章 第二章", text(row(elv, 3), R.id.codeword_child_text));
        // The new chapter becomes the open one, as the position line shows.
        assertEquals("位置：第1卷/第2章 第二章", position(a));

        longPress(elv);
        press(elv, 2, R.id.codeword_child_newChapter);
        assertEquals("在当前下方新建章节", title());
        enter("插曲");
        assertEquals("第2章 插曲", text(row(elv, 3), R.id.codeword_child_text));
        // 插曲 was inserted below row 2, 未命名章节, so it sits before the earlier-appended 第二章.
        assertEquals(List.of("作品相关:", "未命名分卷:未命名章节,插曲,第二章,"), volumesInFile());

        longPress(elv);
        press(elv, 3, R.id.codeword_child_reName);
        assertEquals("章节重命名", title());
        enter("间章");
        assertEquals("第2章 间章", text(row(elv, 3), R.id.codeword_child_text));

        // The open chapter (间章) stays open when an earlier one goes.
        longPress(elv);
        press(elv, 2, R.id.codeword_child_delete);
        assertEquals("您确定要删除该章节吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText());
        confirm();
        assertEquals("删除成功！", toast());
        // With 未命名章节 gone, 间章 moves up to flat row 2 and is numbered 第1章.
        assertEquals("第1章 间章", text(row(elv, 2), R.id.codeword_child_text));
        assertEquals("位置：第1卷/第1章 间章", position(a));
        assertEquals(List.of("作品相关:", "未命名分卷:间章,第二章,"), volumesInFile());
    }

    /**
     * Adds 第二章 to volume 1 and 序 to 作品相关, then opens 第二章. Deleting 序 from the other volume must
     * leave the position line unchanged.
     */
    @Test
    public void deletingAChapterOfAnotherVolumeKeepsTheOpenChapter() {
        Activity_codeword a = open(shelfIntent);
        ExpandableListView elv = a.findViewById(R.id.codeword_navigation_ELV);
        longPress(elv);
        press(elv, 1, R.id.codeword_head_newChapter);
        enter("第二章");
        longPress(elv);
        press(elv, 0, R.id.codeword_head_newChapter);
        enter("序");
        elv.performItemClick(row(elv, 0), 0, 0); // expands 作品相关
        // With 作品相关 expanded, the flat rows are 作品相关, 序, 第1卷, 未命名章节, 第二章, so row 4 is 第二章.
        elv.performItemClick(row(elv, 4), 4, 0);
        assertEquals("位置：第1卷/第2章 第二章", position(a));

        longPress(elv);
        // Row 1 is now 序 in 作品相关, the chapter being deleted.
        press(elv, 1, R.id.codeword_child_delete);
        confirm();
        assertEquals(List.of("作品相关:", "未命名分卷:未命名章节,第二章,"), volumesInFile());
        assertEquals("位置：第1卷/第2章 第二章", position(a));
    }

    /**
     * The first outline line is given text before the screen opens, so selecting tab 1 must load
     * it into the editor. A new book is expected to hold 11 outline lines. Insert below the
     * current line refuses the duplicate 辅线 and then adds 新线. After rename, eleven deletes of row
     * 0 leave only 暗线, and the last line cannot be deleted.
     */
    @Test
    public void outlineLinesAreOpenedAddedRenamedAndDeleted() {
        NovelStore store = NovelDbManager.open(fileName);
        store.getChapters().get(0).setValue("　　主角的来历");
        store.close();
        Activity_codeword a = open(shelfIntent);
        TabLayout tabs = a.findViewById(R.id.nv_tablayout);
        ListView outline = a.findViewById(R.id.codeword_navigation_LV_outline);
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, outline.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.codeword_navigation_ELV).getVisibility());
        // Eleven is the line count of a new book's outline, since nothing was added yet.
        assertEquals(11, outline.getAdapter().getCount());
        assertEquals("　　主角的来历", ((TextView) a.findViewById(R.id.editText)).getText().toString());
        assertEquals("位置：大纲/主线", position(a));

        longPress(outline);
        press(outline, 0, R.id.codeword_child_newChapter);
        assertEquals("在当前下方新建大纲", title());
        AlertDialog d = enter("辅线");
        assertEquals("大纲名重复", toast());
        assertTrue(d.isShowing());
        enter("新线");
        assertEquals("新线", text(row(outline, 1), R.id.codeword_child_text));
        assertEquals("位置：大纲/新线", position(a));
        assertEquals(List.of("主线", "新线", "辅线"), outlinesInFile().subList(0, 3));

        longPress(outline);
        press(outline, 1, R.id.codeword_child_reName);
        assertEquals("大纲重命名", title());
        enter("改线");
        assertEquals("改线", text(row(outline, 1), R.id.codeword_child_text));
        assertEquals(List.of("主线", "改线", "辅线"), outlinesInFile().subList(0, 3));

        // With 新线 added there are 12 lines, so eleven deletes at row 0 leave one.
        for (int i = 0; i < 11; i++) {
            longPress(outline);
            press(outline, 0, R.id.codeword_child_delete);
            assertEquals("您确定要删除该大纲吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText());
            confirm();
        }
        assertEquals(List.of("暗线"), outlinesInFile());
        longPress(outline);
        press(outline, 0, R.id.codeword_child_delete);
        // The refused delete shows a toast and must leave both the list and the file at the single
        // 暗线.
        assertEquals("不能再删除了哦", toast());
        assertEquals(1, outline.getAdapter().getCount());
        assertEquals(List.of("暗线"), outlinesInFile());
    }

    /**
     * Leaves a book on its outline tab, destroys the screen, and reopens it from a fresh shelf
     * tap. Tab 1 must come back selected, the outline list visible and the position on 主线.
     */
    @Test
    public void aBookLeftOnItsOutlineTabReopensThere() {
        Activity_codeword a = open(shelfIntent);
        ((TabLayout) a.findViewById(R.id.nv_tablayout)).getTabAt(1).select();
        controller.pause().stop().destroy();

        a = open(tapBook());
        TabLayout tabs = a.findViewById(R.id.nv_tablayout);
        // The TabLayout's first child is the strip that holds one view per tab, so index 1 is the
        // outline tab.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertTrue(strip.getChildAt(1).isSelected());
        assertEquals(false, strip.getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.codeword_navigation_LV_outline).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.codeword_navigation_ELV).getVisibility());
        assertEquals("位置：大纲/主线", position(a));
    }

    /**
     * For isNew 1 to 3, the screen must open with the left drawer open and the matching new-entry
     * dialog showing. Each entry is confirmed before the screen is destroyed. In the file, 新1 is a
     * new volume holding chapter 新2, and 新3 is the twelfth outline line, at index 11.
     */
    @Test
    public void theBookMenuOpensTheDrawerWithTheNewEntryDialog() {
        String[] titles = {"在当前下方新建分卷", "在本卷末尾新建章节", "在当前下方新建大纲"};
        for (int mode = 1; mode <= 3; mode++) {
            Intent intent = tapBook().putExtra("isNew", mode);
            Activity_codeword a = open(intent);
            assertTrue(((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.rootlayout))
                    .isDrawerOpen(android.view.Gravity.LEFT));
            assertEquals(titles[mode - 1], title());
            enter("新" + mode);
            controller.pause().stop().destroy();
            controller = null;
        }
        assertEquals(List.of("作品相关:", "未命名分卷:未命名章节,", "新1:新2,"), volumesInFile());
        assertEquals("新3", outlinesInFile().get(11));
    }
}
