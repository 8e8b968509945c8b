/*
 * Exercises the sensitive-word manager opened from the more page and the word store behind it: the
 * default list, adding, multi-select deletion, importing a picked text file, and restoring
 * defaults after a version change. Defaults come from a string resource split on single spaces.
 * Expected lists are built from them with plus and subList, so they follow whatever that resource
 * holds. Each test starts from a reset store; screens are reached by tapping, idling the main
 * looper and building the started activity from its intent.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.booklist.SensitiveWordAdapter;
import sensitive.SensitiveWordStore;

@RunWith(RobolectricTestRunner.class)
public class SensitiveWordsTest {
    /**
     * The store lists defaults first, in resource order, then added words, which is what the list
     * comparisons rely on.
     */
    private final List<String> defaults = Arrays.asList(
            RuntimeEnvironment.getApplication().getString(R.string.mgc).split(" "));
    /**
     * Stored version; when it equals the app's current one, a start shows no notice and restores
     * nothing.
     */
    private final SharedPreferences verb = RuntimeEnvironment.getApplication().getSharedPreferences("Verb", 0);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStores();
    }

    private static Activity_all_main startMain() {
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        // Waits, for at most ten seconds, until the shelf load has posted back and shown the tip.
        TestSupport.waitFor(() -> main.findViewById(R.id.allmain_tip).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The manager, opened from the more page after a start of this version. */
    private Activity_sensitive_manager openManager() {
        // Set before startMain so no new-version notice opens and becomes the latest dialog.
        verb.edit().putString("Verb", "1.2.0").commit();
        Activity_all_main main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom))
                .setSelectedItemId(R.id.menu_allmain_navigation_more);
        Intent next = tap(main, R.id.allmain_more_button_sensitivewords_manager);
        return Robolectric.buildActivity(Activity_sensitive_manager.class, next).setup().get();
    }

    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity manager) {
        return manager.findViewById(R.id.sensitive_manager_listview);
    }

    /** The words the list shows. */
    private static List<String> shown(Activity manager) {
        ListView list = list(manager);
        List<String> words = new ArrayList<>();
        // Reads every row through the adapter with no recycled view, so rows outside the laid-out
        // area count too, unlike getChildCount.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            words.add(((TextView) row.findViewById(R.id.sensitive_list_layout_txt)).getText().toString());
        }
        return words;
    }

    private static String add(Activity manager, String word) {
        ((EditText) manager.findViewById(R.id.sensitive_manager_editText)).setText(word);
        // The toast left by the add button tells how the add went.
        tap(manager, R.id.sensitive_manager_add_button);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Imports through the picker, which returns a file written with this content. */
    private static String pick(Activity_sensitive_manager manager, String name, String content) throws Exception {
        tap(manager, R.id.sensitive_txtin);
        // The import button first shows a dialog; only its positive answer opens the picker.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Delivers the written file as the picker's result; the toast read right after may come
        // before the import's final one, since import finishes later.
        shadowOf(manager).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> plus(List<String> words, String... more) {
        List<String> all = new ArrayList<>(words);
        all.addAll(Arrays.asList(more));
        return all;
    }

    @Test
    public void theListShowsTheDefaultsAndAddsWordsWithoutSpaces() {
        Activity_sensitive_manager manager = openManager();
        assertEquals(defaults, shown(manager));
        // All spaces are removed, not just the ends: " 新 词 " becomes "新词", and the field is
        // cleared afterwards.
        assertEquals("添加成功！", add(manager, " 新 词 "));
        assertEquals(plus(defaults, "新词"), shown(manager));
        assertEquals("", ((EditText) manager.findViewById(R.id.sensitive_manager_editText)).getText().toString());
        // Spaces only leave an empty word, which is refused; an existing word is refused too, and
        // the list is unchanged.
        assertEquals("请输入您要添加的敏感词", add(manager, "  "));
        assertEquals("该敏感词已经存在了", add(manager, defaults.get(0)));
        assertEquals(plus(defaults, "新词"), shown(manager));
    }

    @Test
    public void aLongPressSelectsTapsToggleAndDeleteRemovesTheCheckedWords() {
        Activity_sensitive_manager manager = openManager();
        ListView list = list(manager);
        View buttons = manager.findViewById(R.id.sensitive_button_layout);
        // A long press enters select mode, checks that row and shows the delete and cancel
        // buttons.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // A second tap on row 2 unchecks it, so only rows 0 and 1 stay checked.
        list.performItemClick(list.getChildAt(2), 2, 2);
        SensitiveWordAdapter adapter = (SensitiveWordAdapter) list.getAdapter();
        assertTrue(adapter.isChecked(0) && adapter.isChecked(1) && !adapter.isChecked(2));

        tap(manager, R.id.sensitive_manager_delete);
        // Confirming removes the two checked words from the store as well as the list, and leaves
        // select mode.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除完成！", ShadowToast.getTextOfLatestToast());
        assertEquals(defaults.subList(2, defaults.size()), shown(manager));
        assertFalse(SensitiveWordStore.containsWord(defaults.get(0)));
        assertEquals(View.GONE, buttons.getVisibility());

        // Cancel leaves the selection and deletes nothing.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Cancel leaves select mode and unchecks the row without deleting it.
        tap(manager, R.id.sensitive_manager_cancel);
        assertEquals(View.GONE, buttons.getVisibility());
        adapter = (SensitiveWordAdapter) list.getAdapter();
        assertFalse(adapter.isEditable() || adapter.isChecked(0));
        assertEquals(defaults.subList(2, defaults.size()), shown(manager));
    }

    @Test
    public void importReadsAPickedTxtFileAndRefusesOtherFiles() throws Exception {
        Activity_sensitive_manager manager = openManager();
        // Traced: line breaks and runs of spaces both split words and the blank line yields
        // nothing; the stored default and the second 甲 are skipped, so 甲, 乙 and 丙 are added in
        // first-seen order.
        pick(manager, "words.txt", "甲\n\n乙  丙\n" + defaults.get(0) + "\n甲\n");
        // The import completes off the main thread, so the test waits for its toast.
        TestSupport.waitFor(() -> "导入完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(plus(defaults, "甲", "乙", "丙"), shown(manager));
        assertFalse(SensitiveWordStore.getWords().contains(""));

        // The .png name is refused with a toast straight away, and nothing from the file is
        // stored.
        assertEquals("请选择合适的TXT文件，或换一个文件选择器", pick(manager, "words.png", "丁\n"));
        assertFalse(SensitiveWordStore.containsWord("丁"));
    }

    @Test
    public void aVersionChangeRestoresMissingDefaultsKeepsOwnWordsAndShowsTheNotice() {
        verb.edit().putString("Verb", "1.2.0").commit();
        startMain();
        // Sets up a user who removed a default and added a word of their own under the current
        // version.
        SensitiveWordStore.removeWord(defaults.get(0));
        SensitiveWordStore.addWord("自己的词");
        // An older stored version makes the next start a version change.
        verb.edit().putString("Verb", "1.1.0").commit();

        startMain();
        // The missing default is put back after the existing words and the own word is kept; the
        // rest keep their order.
        assertEquals(plus(defaults.subList(1, defaults.size()), "自己的词", defaults.get(0)),
                SensitiveWordStore.getWords());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("欢迎使用新版本", ((TextView) notice.findViewById(R.id.alertTitle)).getText().toString());
        // That start stores the current version, so a further start shows no notice.
        assertEquals("1.2.0", verb.getString("Verb", null));
    }

    @Test
    public void theStoreAddsRemovesAndFindsExactWords() {
        // Opens the store directly, with no screen started.
        SensitiveWordStore.initDatabase(RuntimeEnvironment.getApplication());
        assertTrue(SensitiveWordStore.addWord("新词"));
        assertFalse(SensitiveWordStore.addWord("新词"));
        assertFalse(SensitiveWordStore.addWord(""));
        assertTrue(SensitiveWordStore.containsWord("新词"));
        // containsWord matches whole words only, so a part of a stored word is not found.
        assertFalse(SensitiveWordStore.containsWord("新"));
        assertTrue(SensitiveWordStore.removeWord("新词"));
        assertFalse(SensitiveWordStore.removeWord("新词"));
        assertEquals(defaults, SensitiveWordStore.getWords());
    }
}
