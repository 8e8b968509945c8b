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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.book.NovelDbManager;
import app.book.NovelStore;

@RunWith(RobolectricTestRunner.class)
public class CodewordDrawerTest {
    private String fileName;
    private Intent shelfIntent;
    private ActivityController<Activity_codeword> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStores();
        RuntimeEnvironment.getApplication().getSharedPreferences("Verb", 0).edit()
                .putString("Verb", "1.2.0").commit();
        new java.io.File(app.book.StoragePaths.bookDir()).mkdirs();
        NovelStore store = NovelDbManager.create("书", null);
        fileName = store.getFileName();
        store.close();
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        TestSupport.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 1);
        shelf.performItemClick(null, 0, 0);
        shelfIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, shelfIntent.getIntExtra("isNew", -1));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private Activity_codeword open(Intent intent) {
        controller = Robolectric.buildActivity(Activity_codeword.class, intent).setup();
        return controller.get();
    }

    /** The list's row at a flat position, laid out as the screen shows it. */
    private static View row(AbsListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void longPress(AbsListView list) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    }

    private static void press(AbsListView list, int position, int button) {
        View view = row(list, position).findViewById(button);
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        view.performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the edit dialog and presses 确定. */
    private static AlertDialog enter(String name) {
        AlertDialog dialog = dialog();
        EditText field = findEdit(dialog.getWindow().getDecorView());
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        return dialog;
    }

    private static EditText findEdit(View view) {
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

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> volumesInFile() {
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
        NovelStore store = NovelDbManager.open(fileName);
        List<String> names = new ArrayList<>();
        for (app.book.Chapter c : store.getChapters())
            names.add(c.getChapterName());
        store.close();
        return names;
    }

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
}
