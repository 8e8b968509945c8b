package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.book.NovelDbManager;
import app.book.StoragePaths;
import record.RecordDatabase;

/** Job 12, the editor half: the core path from the shelf to stored text, counts and records. */
@RunWith(RobolectricTestRunner.class)
public class CodewordEditorTest {
    private Activity_all_main main;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStores();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Verb", 0).edit().putString("Verb", "1.2.0").commit();
        new File(StoragePaths.bookDir()).mkdirs();
        NovelDbManager.create("长夜", null).close();
        main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
    }

    private ActivityController<Activity_codeword> open() {
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        TestSupport.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 1);
        shelf.performItemClick(null, 0, 0);
        request = shadowOf(main).getNextStartedActivity();
        assertEquals(0, request.getIntExtra("isNew", -1));
        return Robolectric.buildActivity(Activity_codeword.class, request).setup();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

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
        ActivityController<Activity_codeword> controller = open();
        Activity_codeword a = controller.get();
        ExpandableListView tree = a.findViewById(R.id.codeword_navigation_ELV);
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        assertEquals("作品相关", text(tree.getExpandableListAdapter().getGroupView(0, false, null, tree), R.id.codeword_head_text));
        assertEquals("第1卷 未命名分卷", text(tree.getExpandableListAdapter().getGroupView(1, false, null, tree), R.id.codeword_head_text));
        assertEquals("第1章 未命名章节", text(tree.getExpandableListAdapter().getChildView(1, 0, true, null, tree), R.id.codeword_child_text));
        ListView outline = a.findViewById(R.id.codeword_navigation_LV_outline);
        assertEquals(11, outline.getAdapter().getCount());
        assertEquals("主线", text(outline.getAdapter().getView(0, null, outline), R.id.codeword_child_text));
        assertEquals("暗线", text(outline.getAdapter().getView(10, null, outline), R.id.codeword_child_text));

        tree.expandGroup(1);
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        tree.performItemClick(null, flat, 0);
        TextView position = a.findViewById(R.id.codeword_toolbar_textview_position);
        assertEquals("位置：第1卷/第1章 未命名章节", position.getText().toString());

        MyEditText edit = a.findViewById(R.id.editText);
        edit.getText().append("他沉迷赌博");
        Editable typed = edit.getText();
        BackgroundColorSpan[] spans = typed.getSpans(0, typed.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("赌博", typed.subSequence(typed.getSpanStart(spans[0]), typed.getSpanEnd(spans[0])).toString());
        assertEquals("5字", ((TextView) a.findViewById(R.id.text_munber)).getText().toString());
        assertEquals("5字", text(tree.getExpandableListAdapter().getChildView(1, 0, true, null, tree), R.id.codeword_child_text2));
        TestSupport.waitFor(() -> storedChapter().equals("　　他沉迷赌博"));
        controller.pause().stop().destroy();

        shadowOf(main).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        ListView shelf = main.findViewById(R.id.allmain_booklv);
        View row = shelf.getAdapter().getView(0, null, shelf);
        assertEquals("总字数：5字  已码至：第1卷/第1章 未命名章节", text(row, R.id.book_textView_progress));
        assertTrue(text(row, R.id.book_textView_time).matches("上次修改时间：\\d{4}年.*"));
        assertTrue((String) RecordDatabase.getRecords().get(0).get("Message"),
                ((String) RecordDatabase.getRecords().get(0).get("Message")).startsWith("这天我码了 5 字"));

        controller = open();
        edit = controller.get().findViewById(R.id.editText);
        assertEquals("　　他沉迷赌博", edit.getText().toString());
        controller.pause().stop().destroy();
    }
}
