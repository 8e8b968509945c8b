/*
 * Drives the chapter editor screen under Robolectric, each time starting from the main screen's
 * shelf, which holds one freshly created book. Every test opens the editor through open(), which
 * clicks the only shelf row and replays the intent the main screen started, so the editor gets the
 * same extras as in real use. Assertions read the editor's views, the codeword_setting
 * preferences, the book database on disk and the day's records. Tests that close the editor and
 * call start() again check what survives reopening. tearDown closes whatever controller is still
 * held in c.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.book.NovelDbManager;
import app.book.StoragePaths;
import record.RecordDatabase;

/** Job 12, the editor half: the core path from the shelf to stored text, counts and records. */
@RunWith(RobolectricTestRunner.class)
public class CodewordEditorTest {
    private Activity_all_main main;
    /**
     * The intent the shelf click started, kept so the main screen can later be handed a result for
     * it as if the editor had returned.
     */
    private Intent request;
    /**
     * Controller of the open editor, or null once a test has destroyed it itself, so tearDown does
     * not destroy it a second time.
     */
    private ActivityController<Activity_codeword> c;
    private Activity_codeword a;
    private MyEditText edit;

    @Before
    public void setUp() throws Exception {
        TestSupport.laterStart();
        // Creating exactly one book leaves the shelf with a single row, which open() relies on
        // when it clicks position 0.
        NovelDbManager.create("长夜", null).close();
        main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
    }

    private ActivityController<Activity_codeword> open() {
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        // The shelf adapter is polled for until exactly one row is present, and only then is the
        // row clicked.
        TestSupport.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 1);
        shelf.performItemClick(null, 0, 0);
        request = shadowOf(main).getNextStartedActivity();
        // An isNew extra of 0 marks the request as opening an existing book rather than a new one.
        assertEquals(0, request.getIntExtra("isNew", -1));
        return Robolectric.buildActivity(Activity_codeword.class, request).setup();
    }

    @After
    public void tearDown() {
        // Acts only when a test left an editor open; tests that destroy theirs either reopen with
        // start() or set c to null first.
        if (c != null)
            c.pause().stop().destroy();
    }

    /** Opens the book at its saved place, the default chapter 第1卷/第1章. */
    private void start() {
        c = open();
        a = c.get();
        edit = a.findViewById(R.id.editText);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the opened chapter straight from the book file 0.db, row 2 of table _Subsection_1,
     * bypassing the editor. The value is kept as a UTF-8 blob, and a NULL value is returned as an
     * empty string.
     */
    private static String storedChapter() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(StoragePaths.bookDir() + "0.db", null, 0);
        Cursor c = db.rawQuery("select value from _Subsection_1 where _id=2", null);
        c.moveToFirst();
        String value = c.isNull(0) ? "" : new String(c.getBlob(0), StandardCharsets.UTF_8);
        c.close();
        db.close();
        return value;
    }

    @Test
    public void typedTextIsHighlightedCountedAutosavedAndReadBack() {
        start();
        ExpandableListView tree = a.findViewById(R.id.codeword_navigation_ELV);
        // Group 0 is the unnumbered group and group 1 the first volume, whose single chapter is
        // child 0.
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        assertEquals("作品相关", text(tree.getExpandableListAdapter().getGroupView(0, false, null, tree), R.id.codeword_head_text));
        assertEquals("第1卷 未命名分卷", text(tree.getExpandableListAdapter().getGroupView(1, false, null, tree), R.id.codeword_head_text));
        assertEquals("第1章 未命名章节", text(tree.getExpandableListAdapter().getChildView(1, 0, true, null, tree), R.id.codeword_child_text));
        ListView outline = a.findViewById(R.id.codeword_navigation_LV_outline);
        // The outline list is separate from the tree and starts with 11 entries, whose first and
        // last are checked below.
        assertEquals(11, outline.getAdapter().getCount());
        assertEquals("主线", text(outline.getAdapter().getView(0, null, outline), R.id.codeword_child_text));
        assertEquals("暗线", text(outline.getAdapter().getView(10, null, outline), R.id.codeword_child_text));

        tree.expandGroup(1);
        // performItemClick takes a flat list position, and the chapter row has one only once its
        // group is expanded. Packing (group 1, child 0) and converting it gives that row.
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        tree.performItemClick(null, flat, 0);
        TextView position = a.findViewById(R.id.codeword_toolbar_textview_position);
        assertEquals("位置：第1卷/第1章 未命名章节", position.getText().toString());

        edit.getText().append("他沉迷赌博");
        Editable typed = edit.getText();
        // Exactly one background span must be present, and it covers only the last two typed
        // characters.
        BackgroundColorSpan[] spans = typed.getSpans(0, typed.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("赌博", typed.subSequence(typed.getSpanStart(spans[0]), typed.getSpanEnd(spans[0])).toString());
        assertEquals("5字", ((TextView) a.findViewById(R.id.text_munber)).getText().toString());
        // The live count is mirrored into the chapter's row in the navigation tree as well as the
        // toolbar.
        assertEquals("5字", text(tree.getExpandableListAdapter().getChildView(1, 0, true, null, tree), R.id.codeword_child_text2));
        // Autosave is polled for rather than read at once, so the test passes as soon as the
        // stored blob matches.
        TestSupport.waitFor(() -> storedChapter().equals("　　他沉迷赌博"));
        c.pause().stop().destroy();

        // Handing the main screen a cancelled result for the saved request makes it rebuild the
        // shelf row, which then shows the count, the place reached and a modification time.
        shadowOf(main).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        View row = shelf.getAdapter().getView(0, null, shelf);
        assertEquals("总字数：5字  已码至：第1卷/第1章 未命名章节", text(row, R.id.book_textView_progress));
        assertTrue(text(row, R.id.book_textView_time).matches("上次修改时间：\\d{4}年.*"));
        // The first record's message must begin with the day's typed count, here 5.
        String record = (String) RecordDatabase.getRecords().get(0).get("Message");
        assertTrue(record, record.startsWith("这天我码了 5 字，"));

        // Reopening loads the stored text, indent included, back into the editor.
        start();
        assertEquals("　　他沉迷赌博", edit.getText().toString());
    }

    /**
     * Reads the first outline entry through the book store rather than raw SQL, so it gets the
     * decoded value.
     */
    private static String storedOutline() {
        app.book.NovelStore store = NovelDbManager.open("0.db");
        String value = store.getChapters().get(0).getValue();
        store.close();
        return value;
    }

    @Test
    public void anEditNotYetAutosavedStaysWithItsOwnChapter() {
        start();
        edit.getText().append("未存");
        ((ListView) a.findViewById(R.id.codeword_navigation_LV_outline)).performItemClick(null, 0, 0);
        assertEquals("位置：大纲/主线", ((TextView) a.findViewById(R.id.codeword_toolbar_textview_position)).getText().toString());
        assertEquals("　　未存", storedChapter());
        edit.getText().append("大纲");
        // Destroying the editor stores what was typed into the outline entry. c is cleared so
        // tearDown does not destroy the controller again.
        c.pause().stop().destroy();
        c = null;
        assertEquals("　　大纲", storedOutline());
    }

    @Test
    public void enterOpensAnIndentedParagraphAndDeleteJoinsItBack() {
        start();
        edit.getText().append("甲乙");
        // Index 3 falls between 甲 and 乙, because the indent takes 0 and 1 and 甲 is at 2.
        edit.setSelection(3);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("　　甲\n　　乙", edit.getText().toString());
        // The new line gets its own indent, so the cursor lands at 6: three characters, the
        // newline and two indent characters.
        assertEquals(6, edit.getSelectionStart());
        // Delete at the start of an indented paragraph removes its indent and the newline
        // together, rejoining the two lines.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("　　甲乙", edit.getText().toString());
        // The first line's indent stays while first-line indent is on.
        edit.setSelection(2);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("　　甲乙", edit.getText().toString());
    }

    @Test
    public void typesetIndentsEveryParagraphAndDropsSpacesAndBlankLines() {
        start();
        // Mixed input: a leading half-width space, spaces inside the line, an empty line, a single
        // full-width indent character and a trailing newline.
        edit.setText(" 第一段  有 空格\n\n　第二段\n");
        click(R.id.toolbutton_typeset);
        assertEquals("　　第一段有空格\n　　第二段", edit.getText().toString());
        // After typesetting, the cursor is placed at the end of the text.
        assertEquals(edit.length(), edit.getSelectionStart());
        edit.setText("\n\n");
        click(R.id.toolbutton_typeset);
        // Text made only of blank lines typesets to a lone indent, not to an empty string.
        assertEquals("　　", edit.getText().toString());
    }

    @Test
    public void undoAndRedoStepThroughEdits() {
        start();
        edit.getText().append("一");
        edit.getText().append("二");
        edit.getText().append("三");
        // Each append counts as one undo step, so two undos leave only 一.
        click(R.id.toolbutton_undo);
        click(R.id.toolbutton_undo);
        assertEquals("　　一", edit.getText().toString());
        click(R.id.toolbutton_redo);
        assertEquals("　　一二", edit.getText().toString());
        click(R.id.toolbutton_undo);
        click(R.id.toolbutton_undo);
        click(R.id.toolbutton_undo); // nothing older than the opened chapter
        assertEquals("　　", edit.getText().toString());
    }

    @Test
    public void fontSizeStepsAndIsKeptAfterReopening() {
        start();
        click(R.id.toolbutton_increase_font_size);
        click(R.id.toolbutton_increase_font_size);
        click(R.id.toolbutton_narrow_font_size);
        // Two steps up and one down must net 17sp. getTextSize returns pixels, so the expected
        // size is converted with the test display's metrics.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, a.getResources().getDisplayMetrics());
        assertEquals(px, edit.getTextSize(), 0.01);
        // The size is stored in sp, not pixels, under textSize, and a reopened editor reads it
        // back from there.
        assertEquals(17f, a.getSharedPreferences("codeword_setting", 0).getFloat("textSize", 0), 0);
        c.pause().stop().destroy();
        start();
        assertEquals(px, edit.getTextSize(), 0.01);
    }

    /**
     * Reads a view's background colour; the cast requires the background to be a ColorDrawable.
     */
    private int background(int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void textAndBackgroundColourFromSwatchPickerAndReset() {
        start();
        // The swatch buttons are the children of the colour group's first child; indexes 2 and 7
        // are used below.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) a.findViewById(R.id.group_color_button)).getChildAt(0);
        TextView hint = a.findViewById(R.id.toolbuton_hinttext);
        assertTrue(a.findViewById(R.id.toolbutton_text_color).isShown());
        assertTrue(a.findViewById(R.id.toolbutton_background_color).isShown());
        click(R.id.toolbutton_text_color);
        // The hint is polled for until it names the colour the next swatch will set.
        TestSupport.waitFor(() -> hint.getText().toString().equals("字体颜色"));
        swatches.getChildAt(2).performClick();
        // A swatch both applies the colour and stores it under textColor.
        assertEquals(0xFFF44336, edit.getCurrentTextColor());
        assertEquals(0xFFF44336, a.getSharedPreferences("codeword_setting", 0).getInt("textColor", 0));

        click(R.id.toolbutton_text_color);
        // Tapping the text colour tool a second time closes the swatch panel before the background
        // tool is opened.
        TestSupport.waitFor(() -> !swatches.isShown());
        click(R.id.toolbutton_background_color);
        TestSupport.waitFor(() -> hint.getText().toString().equals("背景颜色"));
        swatches.getChildAt(7).performClick();
        assertEquals(0xFFFFF8E1, background(R.id.scrollView_edittext));
        // The background colour is set on both the scroll view and the edit field.
        assertEquals(0xFFFFF8E1, background(R.id.editText));

        click(R.id.toolbutton_more_selfcolor);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View plane = picker.findViewById(R.id.dialog_colorpicker_set);
        // The touch is sent only once the colour plane has been laid out with a non-zero width.
        TestSupport.waitFor(() -> plane.getWidth() > 0);
        // A touch at the plane's top-left corner, confirmed with OK, must set plain red, which is
        // also stored under backgroundColor.
        plane.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !picker.isShowing());
        assertEquals(Color.RED, background(R.id.scrollView_edittext));
        assertEquals(Color.RED, a.getSharedPreferences("codeword_setting", 0).getInt("backgroundColor", 0));

        click(R.id.toolbutton_more_tmcolor);
        // Resetting puts the scroll view back to the resource colour and leaves the edit field
        // transparent.
        assertEquals(a.getResources().getColor(R.color.backgurand_edit_btm), background(R.id.scrollView_edittext));
        assertEquals(Color.TRANSPARENT, background(R.id.editText));
    }

    @Test
    public void nightModeAndBackRestoresTheSavedColours() {
        start();
        click(R.id.toolbutton_night);
        // Night mode sets white text on the night background and stores Night as true. The second
        // tap restores black on white and stores false.
        assertEquals(Color.WHITE, edit.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.backgurand_night_2), background(R.id.scrollView_edittext));
        assertTrue(a.getSharedPreferences("codeword_setting", 0).getBoolean("Night", false));
        click(R.id.toolbutton_night);
        assertEquals(Color.BLACK, edit.getCurrentTextColor());
        assertEquals(Color.WHITE, background(R.id.scrollView_edittext));
        assertFalse(a.getSharedPreferences("codeword_setting", 0).getBoolean("Night", true));
    }

    /**
     * Counts drawLine calls while the edit field draws into a small throwaway bitmap. This
     * measures how many rules it paints; the one-element array lets the anonymous class increment
     * the count.
     */
    private int linesDrawn() {
        int[] lines = {0};
        edit.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines[0]++;
            }
        });
        return lines[0];
    }

    @Test
    public void ruledLinesSwitchDrawsOneRulePerLine() {
        start();
        edit.getText().append("甲\n乙\n丙");
        TestSupport.waitFor(() -> edit.getLineCount() == 3);
        // With ruled lines off, nothing is drawn. The switch turns them on for all three lines and
        // stores TextLine.
        assertEquals(0, linesDrawn());
        click(R.id.switch_first_line);
        assertEquals(3, linesDrawn());
        assertTrue(a.getSharedPreferences("codeword_setting", 0).getBoolean("TextLine", false));

        // A field built on its own is not laid out by any window, so measure and layout are called
        // by hand before drawing. With one line of text, it draws one rule.
        edit = new MyEditText(a);
        edit.setText("甲");
        edit.setShowline(true);
        edit.measure(0, 0);
        edit.layout(0, 0, 100, 100);
        assertEquals(1, linesDrawn());
    }

    @Test
    public void findNextPreviousAndReplaceAll() {
        start();
        // The indent takes positions 0 and 1, so the first 风起 runs from 2 to 4 and the second
        // starts at 8.
        edit.setText("　　风起，风停，风起");
        click(R.id.toolbutton_chapter_search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.codeword_bottom_findword).getVisibility());
        click(R.id.toolbar_bottom_findword_next);
        // Searching with an empty query only shows a toast.
        assertEquals("请输入需要查找的内容", toast());
        ((TextView) a.findViewById(R.id.toolbar_bottom_findword_editText1)).setText("风起");
        edit.setSelection(0);
        click(R.id.toolbar_bottom_findword_next);
        // The first match after the cursor is selected, start to end.
        assertEquals(2, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        click(R.id.toolbar_bottom_findword_next);
        assertEquals(8, edit.getSelectionStart());
        click(R.id.toolbar_bottom_findword_next);
        // Searching on past the last match reports the miss with a toast.
        assertEquals("未找到查找内容", toast());
        click(R.id.toolbar_bottom_findword_up);
        // Searching upward from the match at 8 finds the one at 2.
        assertEquals(2, edit.getSelectionStart());
        ((TextView) a.findViewById(R.id.toolbar_bottom_findword_editText2)).setText("雨落");
        // Replace all changes both matches and leaves 风停 between them untouched.
        click(R.id.toolbar_bottom_findword_placeAll);
        assertEquals("　　雨落，风停，雨落", edit.getText().toString());
        assertEquals("替换完成", toast());
    }

    /**
     * Clicks every key in the punctuation bar whose label equals the mark; if several keys shared
     * a label, each would be clicked.
     */
    private void punctuation(String mark) {
        ViewGroup keys = a.findViewById(R.id.codeword_bottom_punctuation);
        for (int i = 0; i < keys.getChildCount(); i++)
            if (((TextView) keys.getChildAt(i)).getText().toString().equals(mark))
                keys.getChildAt(i).performClick();
    }

    @Test
    public void punctuationKeysInsertAtTheCursorAndPairedMarksEncloseIt() {
        start();
        edit.getText().append("甲乙");
        edit.setSelection(3);
        punctuation("“”");
        // A paired mark goes in whole at the cursor (index 3), and the cursor is left between its
        // halves at 4.
        assertEquals("　　甲“”乙", edit.getText().toString());
        assertEquals(4, edit.getSelectionStart());
        punctuation("……");
        // The two-character ellipsis is inserted at 4, inside the quotes, and the cursor moves
        // past it to 6.
        assertEquals("　　甲“……”乙", edit.getText().toString());
        assertEquals(6, edit.getSelectionStart());
    }

    @Test
    public void saveAndSaveAsTxtAndPng() throws Exception {
        start();
        edit.getText().append("正文");
        // The toolbar save writes the chapter to the book file, as storedChapter then shows.
        click(R.id.toolbutton_save);
        TestSupport.waitFor(() -> "保存完毕！".equals(toast()));
        assertEquals("　　正文", storedChapter());

        // Exports go under the cwm folder, into a book folder and a volume folder named as the
        // tree shows them, with the chapter title as file name.
        File dir = new File(StoragePaths.cwmDir() + "长夜/第1卷 未命名分卷/");
        File txt = new File(dir, "第1章 未命名章节.txt");
        click(R.id.toolbutton_savetotxt);
        TestSupport.waitFor(() -> ("已生成txt至：" + txt).equals(toast()));
        assertEquals("　　正文", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));

        File png = new File(dir, "第1章 未命名章节.png");
        click(R.id.toolbutton_save_png);
        TestSupport.waitFor(() -> ("已保存到相册，同时生成png至：" + png).equals(toast()));
        // Only a non-empty PNG is checked; its pixels are not compared.
        assertTrue(png.length() > 0);
    }

    @Test
    public void copyAllAndShareHandOverTheWholeText() {
        start();
        edit.getText().append("正文");
        click(R.id.toolbutton_copyAll);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy all places the whole text, indent included, as the first clip item.
        assertEquals("　　正文", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已将所有内容复制到剪辑版", toast());

        click(R.id.toolbutton_chapter_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser, and the actual send intent is carried inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("　　正文", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wordCountPopupCountsAllCharactersAndChineseOnes() {
        start();
        edit.setText("　　Hi, 你好！\n　　世界");
        // 8 counts H, i, the comma, 你, 好, ！, 世 and 界; spaces, indents and the newline are left
        // out.
        assertEquals("8字", ((TextView) a.findViewById(R.id.text_munber)).getText().toString());
        click(R.id.text_munber);
        // The count popup is looked for among the views held by the window manager's shadow.
        ShadowWindowManagerImpl windows = Shadow.extract(a.getWindowManager());
        // A one-element array, so the lambda can hand back the view it found.
        View[] counts = {null};
        TestSupport.waitFor(() -> windows.getViews().stream().anyMatch(
                v -> (counts[0] = v.findViewById(R.id.dialog_textnumber_allnumber)) != null));
        // The found view is a child, so its root is used to read all three counts.
        counts[0] = counts[0].getRootView();
        assertEquals("总字数：8字", text(counts[0], R.id.dialog_textnumber_allnumber));
        // 4 counts only 你好世界; letters, punctuation and whitespace are excluded.
        assertEquals("纯字数：4字", text(counts[0], R.id.dialog_textnumber_hznumber));
        assertEquals("已输入：8字", text(counts[0], R.id.dialog_textnumber_inputnumber));
    }

    @Test
    public void onlyGrowthCountsTowardsTheDaysRecord() {
        start();
        edit.getText().append("一二三");
        // Three typed characters add 3 to today's count.
        assertEquals(3, RecordDatabase.getTodayCount());
        // Removing 二三 (indexes 3 to 5) leaves the count at 3, so the deletion does not subtract.
        edit.getText().delete(3, 5);
        assertEquals(3, RecordDatabase.getTodayCount());
        edit.getText().append("四五");
        // Two more characters raise the count to 5 although the text holds only three. The count
        // therefore tracks characters added, not text length.
        assertEquals(5, RecordDatabase.getTodayCount());
    }

    @Test
    public void newButtonOpensTheNewBookScreen() {
        start();
        click(R.id.toolbutton_new);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The New button opens the new-book screen directly from the editor.
        assertEquals(Activity_newnovel.class.getName(), next.getComponent().getClassName());
    }
}
