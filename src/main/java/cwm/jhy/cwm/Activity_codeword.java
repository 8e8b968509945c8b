/*
 * Runs the writing screen for one book: it opens the NovelStore passed in the intent, fills a
 * drawer with a volume/chapter tree and a flat outline list, and loads the selected entry into the
 * editor. updatePosition is the hub that every selection change goes through: drawer taps, tab
 * changes, dialog confirms and deletes. It stops the autosave thread, swaps the editor text and
 * restarts autosave bound to the new entry. A TextWatcher updates the word count and highlights
 * sensitive words near each edit. While an entry is loaded, it also stores the count and cursor,
 * raises contentChanged for autosave and adds typed characters to today's row in RecordDatabase.
 * Edit dialogs are driven by dialogType and pendingPosition, and preferences under
 * "codeword_setting" hold the size, color, indent, line, night and sensitive-word choices.
 */
package cwm.jhy.cwm;

import ColorPicker.ColorPickerView;

import app.book.Chapter;
import app.book.NovelStore;
import app.book.StoragePaths;
import app.book.SubsectionStore;
import app.booklist.ChapterListAdapter;
import app.booklist.ChapterPosition;
import app.booklist.CodewordAdapter;
import app.booklist.VolumeGroup;
import record.RecordDatabase;
import sensitive.SensitiveWordStore;
import undo.UndoManager;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Activity_codeword extends AppCompatActivity {

    /**
     * Two ideographic spaces form the paragraph indent. The Delete handler compares the cursor
     * against its length of 2. formatText strips ideographic spaces before adding it back, so a
     * formatted paragraph gets exactly one indent.
     */
    private static String indent = "　　";

    private View rootView;
    private InputMethodManager inputMethodManager;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private MyEditText editText;
    private TabLayout tabLayout;

    /**
     * Kept in fields so onDestroy can unregister the same listeners initViews registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private DrawerLayout.DrawerListener drawerListener;
    private TextWatcher textWatcher;

    /**
     * Both adapters are replaced on each loadChapters or loadOutlines call. updatePosition, the
     * drawer listener and onDialogConfirm dereference them, so both loads must have run before
     * those are used.
     */
    private CodewordAdapter chapterAdapter;
    private ChapterListAdapter outlineAdapter;

    private ExpandableListView chapterList;
    private ListView outlineList;
    private View focusView;
    private ScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Opened in loadBook from the intent and closed in onDestroy. Every read or write of chapter
     * text, outline text and saved positions goes through it.
     */
    private NovelStore book;
    private String bookName;

    /**
     * Session statistics. startTime and inputCount restart in updatePosition. startCharCount and
     * baseUsedTime are today's totals read from RecordDatabase at that moment. lastCharCount is
     * the previous character count, used to work out each edit's increase.
     */
    private long startTime;
    private int inputCount;
    private int startCharCount;
    private int lastCharCount;
    private long baseUsedTime;

    /**
     * Read from the toolbar's layout height; the scroll listener keeps the toolbar shown while
     * scrollY is under twice this value.
     */
    private int toolbarHeight = 0;
    private UndoManager undoManager;
    /**
     * startAutoSave is called only from updatePosition, right after stopAutoSave has joined the
     * previous thread, so only one autosave thread is alive at a time.
     */
    private Thread autoSaveThread;

    /**
     * Chooses the title and prefill in showEditDialog and the action in onDialogConfirm, so it
     * must be set before showEditDialog is called.
     */
    private int dialogType;
    /**
     * Set by showBottomPanel: true when the shared color panel edits the background, false when it
     * edits the text color.
     */
    private boolean backgroundColorMode = false;
    private boolean nightMode = false;
    private boolean firstIndent = true;
    /**
     * True only while a valid chapter or outline is loaded in the editor. The text watcher, the
     * autosave loop, the manual save and both exports check it before touching the store.
     */
    private boolean chapterCreated = false;
    private boolean findSensitive = true;

    private ImageButton colorButton;

    /**
     * chapterPosition and outlinePosition name the entry shown in the editor. pendingPosition
     * names the entry a dialog or a delete acts on, and the drawer row buttons replace it with the
     * clicked view's tag.
     */
    private ChapterPosition chapterPosition = new ChapterPosition();
    private int outlinePosition = 0;
    private ChapterPosition pendingPosition = new ChapterPosition();

    /**
     * 0 selects the volume/chapter tree and chapterPosition, 1 selects the outline list and
     * outlinePosition; most store accesses branch on it.
     */
    private int currentTab = 0;
    private List<VolumeGroup> chapters = new ArrayList<> ();
    private List<app.booklist.Chapter> outlines = new ArrayList<> ();

    /**
     * Sensitive words from SensitiveWordStore. They are loaded once in setupTextWatcher and
     * matched case-insensitively after each edit.
     */
    private List<String> findKeywords;

    /**
     * keyboardHeight is measured once, on the first layout that shows the keyboard, and reused as
     * the bottom panel's height. bottomPanelState holds one of the *_PANEL constants.
     */
    private int keyboardHeight = 0;
    private int screenHeight = 0;
    private float textSize = 0;
    private boolean keyboardShown = false;
    private int bottomPanelState = 0;
    private boolean showLine;
    /**
     * dataLoaded tells the drawer listener whether the lists still need loading. contentChanged is
     * set by the text watcher on the UI thread and cleared by the autosave thread after it writes.
     * autoSaveRunning ends the autosave loop.
     */
    private boolean dataLoaded = false;
    private boolean contentChanged = false;
    private boolean autoSaveRunning = false;

    /**
     * Bottom panel states. INPUT_PANEL means no panel is requested, so the layout listener
     * collapses the panel. The other three choose what showBottomPanel shows once the keyboard is
     * gone.
     */
    private static final int COLOR_PANEL = 2;
    private static final int BG_COLOR_PANEL = 3;
    private static final int FUNCTION_PANEL = 1;
    private static final int INPUT_PANEL = 0;

    /**
     * The three TYPE_EDIT_* values also serve as delete types in confirmDelete. onDialogConfirm
     * tests dialogType <= TYPE_NEW_VOLUME to match 1, 2 and 3, so renumbering these changes which
     * dialogs move focus off the editor.
     */
    private static final int TYPE_EDIT_CHAPTER_NAME = 2;
    private static final int TYPE_EDIT_VOLUME_NAME = 1;
    private static final int TYPE_EDIT_OUTLINE_NAME = 10;
    private static final int TYPE_NEW_OUTLINE = 11;
    private static final int TYPE_NEW_VOLUME = 3;
    private static final int TYPE_NEW_CHAPTER = 4;
    private static final int TYPE_NEW_CHAPTER_AFTER = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_codeword);

        // loadBook needs only the intent and the book-name view, so it runs first. If the store
        // fails to open it calls finish(), which does not return from onCreate; the rest of this
        // method still runs.
        loadBook();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        toolbar = findViewById(R.id.codeword_toolbar);
        toolbarHeight = toolbar.getLayoutParams().height;

        editText = findViewById(R.id.editText);
        // The history is cleared on each updatePosition, so undo and redo stay within the entry
        // that is loaded.
        undoManager = new UndoManager(editText);
        rootView = findViewById(R.id.codeword_rootlayout);

        editText.setCursorVisible(true);

        // The bottom compound drawable is a 30×8 swatch that shows the current color.
        // applyTextColor and applyBackgroundColor later retint it through the last element of
        // getCompoundDrawables, which is the bottom slot.
        Drawable textColorSwatch = getResources().getDrawable(R.drawable.v10_text_color_bottom);
        textColorSwatch.setBounds(0, 0, 30, 8);
        textColorSwatch.setTint(getResources().getColor(android.R.color.black));
        Button textColorButton = findViewById(R.id.toolbutton_text_color);
        textColorButton.setCompoundDrawables(null, null, null,textColorSwatch);

        Drawable backgroundSwatch = getResources().getDrawable(R.drawable.v10_text_color_bottom);
        backgroundSwatch.setBounds(0, 0, 30, 8);
        backgroundSwatch.setTint(getResources().getColor(android.R.color.black));
        Button backgroundColorButton = findViewById(R.id.toolbutton_background_color);
        backgroundColorButton.setCompoundDrawables(null, null, null, backgroundSwatch);

        drawerLayout = findViewById(R.id.rootlayout);

        // This toggle is registered with setDrawerListener; setupDrawer later adds a second
        // listener with addDrawerListener, and both receive drawer events.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);

        chapterList = findViewById(R.id.codeword_navigation_ELV);
        outlineList = findViewById(R.id.codeword_navigation_LV_outline);
        scrollView = findViewById(R.id.scrollView_edittext);

        focusView = findViewById(R.id.codeword_nv_layout);
        tabLayout = findViewById(R.id.nv_tablayout);

        // Order matters. setupRefresh must come before loadChapters, which uses refreshLayout.
        // initViews installs the text watcher, and its bindListeners restores the saved tab and
        // positions before loadChapters and loadOutlines select them. handleIntent may then
        // override the tab for a new-entry dialog, and the final updatePosition loads the editor.
        checkRecord();
        loadSettings();
        setupRefresh();
        initViews();
        loadChapters();
        loadOutlines();
        handleIntent();
        updatePosition();
    }

    /**
     * Pull-to-refresh reloads only the current tab's list. The loads run synchronously, so the
     * spinner is switched off right after them.
     */
    private void setupRefresh() {
        refreshLayout = findViewById(R.id.codeword_navigation_SRL);
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorbackground, R.color.colorPrimary_pink);
        refreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (currentTab == 0) loadChapters();
                else loadOutlines();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Rebuilds the text paragraph by paragraph: each line loses every half-width space,
     * ideographic space and newline, then gets the indent. An empty line adds only an indent, with
     * no newline. So "ab", an empty line, "cd" becomes the indent plus "ab" plus a stray indent,
     * then a newline, the indent and "cd". The cursor ends at the end.
     */
    private void formatText() {
        editText.getSelectionStart();
        String[] paragraph = editText.getText().toString().split("\n");

        String content = "";
        // split drops trailing empty strings, so text made only of newlines yields no paragraphs
        // and the editor gets a lone indent. Empty text yields one empty paragraph and the same
        // result.
        if (paragraph.length == 0) content += indent;
        for(int i = 0; i < paragraph.length; i++) {
            String temp = paragraph[i].replaceAll(" ","").replaceAll("　","").replaceAll("\n","");
            if (i == 0) content += indent + temp;
            else if (temp.length() == 0) content += indent;
            else content += "\n" + indent + temp;
        }
        editText.setText(content);
        editText.setSelection(content.length());
    }

    /**
     * Copies the text as plain text. If no clipboard service is returned, the copy is skipped
     * without notice.
     */
    public void copyText(Context context, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //创建一个新的ClipData，它的 MIME type为纯文本
        ClipData clip = ClipData.newPlainText("simple text copy", text);
        //把ClipData对象放在剪贴板上
        if(clipboard != null)
            clipboard.setPrimaryClip(clip);
    }

    /**
     * The unchecked and checked states map to the same color, so the tint stays fixed whatever the
     * button's state.
     */
    private void tintButton(ImageButton imageButton, int color){
        ColorStateList colorStateList = new ColorStateList (new int [][]{new int []{-android.R.attr.state_checked},new int []{android.R.attr.state_checked}},
                new int []{color,color,color});
        imageButton.setImageTintList(colorStateList);
    }

    /**
     * Counts characters in the range U+4E00 to U+9FA5, testing one character at a time against a
     * one-character regex. For "ab中文，1" the result is 2, because Latin letters, digits and the
     * full-width comma fall outside the range.
     */
    private int countChineseChars(String msg, final boolean symbol) {
        int count = 0;
        for (int i = 0; i < msg.length(); i++) {
            String str = Character.toString(msg.charAt(i));
            if (str.matches("^[\u4E00-\u9FA5]{1}$")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The count shown and stored everywhere: the length after removing half-width spaces,
     * ideographic spaces and newlines. Two ideographic spaces, "你好", a space, "a" and a newline
     * count 3. Each UTF-16 unit counts once, so a character outside the BMP counts 2.
     */
    private int countChars(String msg){
        msg = msg.replaceAll(" ","");
        msg = msg.replaceAll("　","");
        msg = msg.replaceAll("\n","");
        return msg.length();
    }

    /**
     * Reads codeword_setting and pushes each value into its view. The defaults are sensitive-word
     * search on, size 16, indent on, lines off and day mode. applyNightMode runs last because in
     * day mode it also restores the saved text and background colors.
     */
    private void loadSettings(){
        SharedPreferences sharedPreferences = getSharedPreferences("codeword_setting",
                MODE_PRIVATE);

        findSensitive = sharedPreferences.getBoolean("FindSensitiveword", true);
        Drawable sensitiveIcon = getResources().getDrawable(R.drawable.v10_phone_public_findsensitiveword);
        Switch sensitiveSwitch = findViewById(R.id.switch_find_sensitive);
        // Bounds are set before setCompoundDrawables because that call uses the drawable's bounds
        // as they stand; 52×52 px here.
        sensitiveIcon.setBounds(0, 0, 52, 52);
        sensitiveSwitch.setCompoundDrawables(sensitiveIcon, null, null, null);
        sensitiveSwitch.setChecked(findSensitive);

        textSize = sharedPreferences.getFloat("textSize", 16);
        editText.setTextSize(textSize);

        firstIndent = sharedPreferences.getBoolean("FirstIndent", true);
        Switch indentSwitch = findViewById(R.id.switch_first_indent);
        indentSwitch.setChecked(firstIndent);

        Drawable indentIcon = getResources().getDrawable(R.drawable.v10_phone_public_firstindent_icon);
        indentIcon.setBounds(0, 0, 52, 52);
        indentSwitch.setCompoundDrawables(indentIcon, null, null, null);

        showLine = sharedPreferences.getBoolean("TextLine", false);
        editText.setShowline(showLine);
        Switch lineSwitch = findViewById(R.id.switch_first_line);
        lineSwitch.setChecked(showLine);

        nightMode = sharedPreferences.getBoolean("Night",false);
        applyNightMode(nightMode);
    }

    /**
     * The scroll view is always painted. The editor turns transparent when the color equals
     * backgurand_edit_btm, the value the transparent button stores, so the scroll view's color
     * shows through.
     */
    private void applyBackgroundColor(int color) {
        scrollView.setBackgroundColor(color);
        if(color == getResources().getColor(R.color.backgurand_edit_btm))
            editText.setBackgroundColor(Color.TRANSPARENT);
        else
            editText.setBackgroundColor(color);

        Button button = findViewById(R.id.toolbutton_background_color);
        Drawable[] drawables = button.getCompoundDrawables();
        Drawable swatch = drawables[drawables.length - 1];
        swatch.setTint(color);
        button.setCompoundDrawables(null, null, null,swatch);
    }

    private void applyTextColor(int color) {
        editText.setTextColor(color);

        Button button = findViewById(R.id.toolbutton_text_color);
        Drawable[] drawables = button.getCompoundDrawables();
        Drawable swatch = drawables[drawables.length - 1];
        swatch.setTint(color);
        button.setCompoundDrawables(null, null, null,swatch);
    }

    /**
     * Switches every toolbar and panel color between a fixed night scheme and the day scheme, and
     * saves the flag at once. In this method the night colors are applied but never written to
     * textColor or backgroundColor. Returning to day mode therefore restores the colors the user
     * saved.
     */
    private void applyNightMode(boolean night) {
        nightMode = night;
        saveNightMode(nightMode);

        int color_white = getResources().getColor(android.R.color.white);
        int color_gray = getResources().getColor(R.color.gray);
        Toolbar toolbar = findViewById(R.id.codeword_toolbar);
        Button button_top_chapter = findViewById(R.id.toolbutton_top_chapter);

        ImageButton button_new = findViewById(R.id.toolbutton_new);
        ImageButton button_save = findViewById(R.id.toolbutton_save);
        ImageButton button_savetotxt = findViewById(R.id.toolbutton_savetotxt);
        ImageButton button_undo = findViewById(R.id.toolbutton_undo);
        ImageButton button_redo = findViewById(R.id.toolbutton_redo);
        ImageButton button_night = findViewById(R.id.toolbutton_night);
        LinearLayout bottom_button_layout = findViewById(R.id.codeword_bottom_bottun_layout);
        ImageButton button_more = findViewById(R.id.toolbutton_more);
        ImageButton button_keyboard = findViewById(R.id.toolbutton_keyboard);
        ImageButton button_typeset = findViewById(R.id.toolbutton_typeset);
        ImageButton button_increase = findViewById(R.id.toolbutton_increase_font_size);
        ImageButton button_narrow = findViewById(R.id.toolbutton_narrow_font_size);
        ImageButton button_copyAll = findViewById(R.id.toolbutton_copyAll);
        ImageButton button_pngImg = findViewById(R.id.toolbutton_save_png);
        ImageButton button_upload = findViewById(R.id.toolbutton_upload);
        ImageButton button_share = findViewById(R.id.toolbutton_chapter_share);
        ImageButton button_search = findViewById(R.id.toolbutton_chapter_search);

        Button button_text_color = findViewById(R.id.toolbutton_text_color);
        Button button_bg_color = findViewById(R.id.toolbutton_background_color);

        TextView wordCountText = findViewById(R.id.text_munber);
        TextView positionText = findViewById(R.id.codeword_toolbar_textview_position);

        View layout = findViewById(R.id.codeword_nv_layout);

        if (night) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.backgurand_night_1));
            button_top_chapter.setTextColor(color_white);

            tintButton(button_new, color_white);
            tintButton(button_save, color_white);
            tintButton(button_pngImg, color_white);
            tintButton(button_undo, color_white);
            tintButton(button_redo, color_white);
            tintButton(button_upload, color_white);
            tintButton(button_share, color_white);
            tintButton(button_savetotxt, color_white);

            button_night.setImageDrawable(getResources().getDrawable(R.drawable.v10_phone_public_sun));
            tintButton(button_night, color_white);

            scrollView.setBackgroundColor(getResources().getColor(R.color.backgurand_night_2));
            editText.setBackgroundColor(getResources().getColor(R.color.backgurand_night_2));

            bottom_button_layout.setBackground(this.getDrawable(R.drawable.shape_corner_up_night));
            tintButton(button_more, color_white);
            tintButton(button_keyboard, color_white);
            tintButton(button_typeset, color_white);
            tintButton(button_increase, color_white);
            tintButton(button_narrow, color_white);
            tintButton(button_copyAll, color_white);
            tintButton(button_search, color_white);

            button_text_color.setTextColor(color_white);
            button_bg_color.setTextColor(color_white);
            wordCountText.setTextColor(color_white);
            positionText.setTextColor(color_white);

            layout.setBackgroundColor(getResources().getColor(R.color.backgurand_night_2));
            rootView.setBackgroundColor(getResources().getColor(R.color.backgurand_night_2));

            applyTextColor(color_white);
            applyBackgroundColor(getResources().getColor(R.color.backgurand_night_2));

        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorbackground_edit_tool));
            button_top_chapter.setTextColor(color_gray);

            tintButton(button_new, color_gray);
            tintButton(button_save, color_gray);
            tintButton(button_pngImg, color_gray);
            tintButton(button_undo, color_gray);
            tintButton(button_redo, color_gray);

            button_night.setImageDrawable(getResources().getDrawable(R.drawable.v10_phone_public_moon));
            tintButton(button_night, color_gray);
            bottom_button_layout.setBackground(this.getDrawable(R.drawable.shape_corner_up));
            tintButton(button_more, color_gray);
            tintButton(button_keyboard, color_gray);
            tintButton(button_typeset, color_gray);
            tintButton(button_upload, color_gray);
            tintButton(button_increase, color_gray);
            tintButton(button_narrow, color_gray);
            tintButton(button_copyAll, color_gray);
            tintButton(button_share, color_gray);
            tintButton(button_savetotxt, color_gray);
            tintButton(button_search, color_gray);

            button_text_color.setTextColor(color_gray);
            button_bg_color.setTextColor(color_gray);
            wordCountText.setTextColor(color_gray);
            positionText.setTextColor(color_gray);

            // Day mode first repaints the root and navigation backgrounds from the theme
            // preferences, replacing the night backgrounds, then restores the saved editor colors.
            applyThemeBackground();
            SharedPreferences preferences = getSharedPreferences("codeword_setting",
                    MODE_PRIVATE);
            applyTextColor(preferences.getInt("textColor", getResources().getColor(android.R.color.black)));
            applyBackgroundColor(preferences.getInt("backgroundColor", color_white));
        }
    }

    /**
     * Reads the ThemeColor preferences; the theme color paints the navigation layout. With IsSkin
     * set, BackgroundBitmap picks the root background: IDs 1 and 2 are bundled images. Any other
     * ID loads background.png from StoragePaths.cwmDir(), falling back to the first image when
     * that file can't be decoded. Without a skin the root is white.
     */
    private void applyThemeBackground(){
        SharedPreferences sharedPreferences = getSharedPreferences("ThemeColor", MODE_PRIVATE);
        int themeColor = sharedPreferences.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
        View navigation_layout = findViewById(R.id.codeword_nv_layout);
        navigation_layout.setBackgroundColor(themeColor);
        if (sharedPreferences.getBoolean("IsSkin", false)) {
            int bitmapID = sharedPreferences.getInt("BackgroundBitmap", 1);
            switch (bitmapID) {
                case 1 :
                    rootView.setBackgroundResource(R.drawable.background_skin1);
                    break;

                case 2 :
                    rootView.setBackgroundResource(R.drawable.background_skin2);
                    break;

                default:
                    Drawable d = Drawable.createFromPath((new File(StoragePaths.cwmDir()+"background.png")).toString());
                    if (d != null) {
                        rootView.setBackground(d);

                    } else {
                        rootView.setBackgroundResource(R.drawable.background_skin1);
                    }
                    break;
            }
        } else {
            rootView.setBackgroundResource(android.R.color.white);
        }
    }

    /**
     * Runs only while the book-name view is still empty. The NovelStore arrives serialized under
     * the "BookFileName" extra and is reopened with ensureOpen. If its database is still closed,
     * the user gets an error toast and the activity finishes.
     */
    private void loadBook(){
        TextView tv = findViewById(R.id.codeword_navigation_bookname);
        if (tv.getText().length() == 0) {
            book = (NovelStore)getIntent().getSerializableExtra("BookFileName");
            book.ensureOpen();
            bookName = book.getBookName();

            tv.setText(bookName);
            if (!book.getDatabase().isOpen()) {
                Toast.makeText(this, "打开书籍失败！书籍数据损坏或书籍不存在！", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Each save* helper writes one key of codeword_setting, the same file that loadSettings and
     * applyNightMode read back.
     */
    private void saveNightMode(boolean value) {
        SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Night", value);
        editor.apply();
        editor.commit();
    }

    private void saveTextSize(float value){
        SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("textSize", value);
        editor.apply();
        editor.commit();
    }

    private void saveTextColor(int color){
        SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("textColor", color);
        editor.apply();
        editor.commit();
    }

    private void saveBackgroundColor(int color){
        SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("backgroundColor", color);
        editor.apply();
        editor.commit();
    }

    /**
     * Rebuilds the volume tree from the store. Each SubsectionStore becomes a VolumeGroup carrying
     * its table name, name and record ID. Each of its subsections becomes a child with title,
     * character count and ID. A fresh adapter is built around chapterPosition; when that position
     * exists, its group is expanded and its child selected.
     */
    private void loadChapters(){
        chapters.clear();

        refreshLayout.setRefreshing(true);
        final List<SubsectionStore> subsectionStores = book.loadSections();
        // When loadSections returns null, chapters stays empty, the previous adapter stays set on
        // the list and dataLoaded is not set here.
        if (null != subsectionStores) {
            for (int i = 0; i < subsectionStores.size(); i++) {
                VolumeGroup volumeGroup = new VolumeGroup();
                volumeGroup.remark = subsectionStores.get(i).getTableName();
                volumeGroup.title = subsectionStores.get(i).getChapterName();
                volumeGroup.timestamp = subsectionStores.get(i).getRecordId();

                List<Chapter> subSections = subsectionStores.get(i).loadSubsections();
                for (int j = 0; j < subSections.size(); j++) {
                    app.booklist.Chapter chapter = new app.booklist.Chapter();
                    chapter.title = subSections.get(j).getChapterName();
                    chapter.wordCount = subSections.get(j).getCount();
                    chapter.index = subSections.get(j).getId();

                    volumeGroup.chapters.add(chapter);
                }

                chapters.add(volumeGroup);
            }

            chapterAdapter = new CodewordAdapter(this, chapters, chapterPosition.groupIndex,
                    chapterPosition.childIndex, false);
            chapterList.setAdapter(chapterAdapter);
            if(chapterAdapter.isChildValid(chapterPosition.groupIndex, chapterPosition.childIndex)) {
                chapterList.expandGroup(chapterPosition.groupIndex, true);
                chapterList.setSelectedChild(chapterPosition.groupIndex, chapterPosition.childIndex,
                        false);
            }

            refreshLayout.setRefreshing(false);
            dataLoaded = true;
            // The editor is reloaded only when the tree is the visible tab, so refreshing the tree
            // leaves an open outline alone.
            if (currentTab == 0) updatePosition();
        }
    }

    /**
     * Builds the outline list the same way from book.loadChapters, with one booklist Chapter per
     * row, then reselects outlinePosition when it is in range.
     */
    private void loadOutlines(){
        outlines.clear();

        refreshLayout.setRefreshing(true);
        final List<Chapter> outlineStores = book.loadChapters();

        for (int i = 0; i < outlineStores.size(); i++) {
            app.booklist.Chapter outline = new app.booklist.Chapter ();
            outline.title = outlineStores.get(i).getChapterName();
            outline.wordCount = outlineStores.get(i).getCount();
            outline.index = outlineStores.get(i).getId();

            outlines.add(outline);
        }

        outlineAdapter = new ChapterListAdapter(this, outlines, outlinePosition, false);
        outlineList.setAdapter(outlineAdapter);
        if(outlineAdapter.isValid(outlinePosition)) {
            outlineList.setSelection(outlinePosition);
        }

        refreshLayout.setRefreshing(false);
        dataLoaded = true;
        if (currentTab == 1) updatePosition();
    }

    /**
     * Makes sure today's row exists in RecordDatabase before updatePosition and the text watcher
     * read and update today's count and time. A failure is reported but the activity carries on.
     */
    private void checkRecord() {
        boolean result = RecordDatabase.insertTodayRecord();
        if (!result) {
            showToast("创建当前码字记录失败！");
        }
    }

    private void updatePosition() {
        // The order matters. Autosave is stopped, after writing any edit still pending to the
        // chapter it was started for, and chapterCreated cleared before the editor text is
        // replaced. The setText calls below then fire the text watcher without marking
        // contentChanged or writing counts. This keeps the old thread from saving the new
        // chapter's text into the previous position, and keeps loading from counting as typed
        // input.
        chapterCreated = false;
        stopAutoSave();

        // Statistics restart for the new entry. The editor gets the indent, or nothing, as
        // placeholder text, which stays when the entry is missing or empty.
        inputCount = 0;
        startTime = System.currentTimeMillis();
        if (firstIndent) editText.setText(indent);
        else editText.setText("");

        TextView tv = findViewById(R.id.codeword_toolbar_textview_position);

        //is there any chapter
        boolean validPosition = false;
        if (currentTab == 0) {
            if (!chapterAdapter.isChildValid(chapterPosition.groupIndex, chapterPosition.childIndex))
                validPosition = false;
            else validPosition = true;
        } else {
            if (currentTab == 1) {
                if (!outlineAdapter.isValid(outlinePosition))
                    validPosition = false;
                else validPosition = true;
            }
        }

        // With no valid entry, chapterCreated stays false and autosave is not restarted. Typing in
        // this state is never stored, and the label says a chapter must be created.
        if (!validPosition){
            tv.setText("位置：无（请创建章节，否则将无法储存）");
            editText.setSelection(editText.getText().length());
            undoManager.clearHistory();
            return;
        }

        String nav;
        String msg;
        int offset = 0;
        if (currentTab == 0) {
            // The stored text, saved cursor offset and stored count come from the store entry.
            // lastCharCount starts at the stored count, so the first edit's increase is measured
            // against it.
            msg = book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex).getValue();
            offset = book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex).getSelection();
            lastCharCount = book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex).getCount();
        } else {
            msg = book.getChapters().get(outlinePosition).getValue();
            offset = book.getChapters().get(outlinePosition).getSelection();
            lastCharCount = book.getChapters().get(outlinePosition).getCount();
        }
        // An empty stored text keeps the placeholder set above rather than clearing the editor.
        if (msg.length() != 0) {
            editText.setText(msg);
        }

        // startCharCount is today's total before this session; the watcher writes startCharCount +
        // inputCount back as the day's count.
        int todayCount = RecordDatabase.getTodayCount();
        startCharCount = todayCount;
        // The saved offset is used only when strictly inside the text; otherwise the cursor goes
        // to the end. For a 100-character text, offset 40 gives 40, while 0 or 120 gives 100.
        if (offset > 0 && offset < editText.getText().length()) editText.setSelection(offset);
        else editText.setSelection(editText.getText().length());

        chapterCreated = true;
        // Cleared after the load so the loaded text can't be undone back to the placeholder.
        undoManager.clearHistory();

        startTime = System.currentTimeMillis();
        // Today's recorded use time; the watcher adds the time since startTime to it.
        baseUsedTime = RecordDatabase.getTodayUseTime();

        if (currentTab == 0) {
            // Group 0 gets a fixed section name. Other volumes are numbered by group index and
            // chapters by child index plus one, so group 2, child 0 titled X reads 第2卷/第1章 X. The
            // same label is stored as the book's progress.
            if (chapterPosition.groupIndex == 0) {
                nav = "作品相关" + "/" + chapters.get(chapterPosition.groupIndex).chapters.get(chapterPosition.childIndex).title;
            } else {
                nav = "第" + chapterPosition.groupIndex + "卷" + "/第" + (chapterPosition.childIndex + 1) + "章 " +
                        chapters.get(chapterPosition.groupIndex).chapters.get(chapterPosition.childIndex).title;
            }
        } else {
            nav = "大纲" + "/" + outlines.get(outlinePosition).title;
        }

        tv.setText("位置：" + nav);
        book.setProgress(nav);
        startAutoSave();
    }

    /**
     * Polls every 200 ms and writes the editor text only when a chapter is loaded and something
     * changed since the last write. The chapter is taken when autosave starts, so a later change
     * of position can't send the text elsewhere. An edit still pending when it stops is written
     * then.
     */
    private void startAutoSave() {
        autoSaveRunning = true;
        // The target entry is resolved once, on the UI thread, and the loop writes only to it.
        final Chapter target = currentTab == 0
                ? book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex)
                : book.getChapters().get(outlinePosition);
        autoSaveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends on either the flag or an interrupt. Because it spends most of
                    // its time sleeping, an interrupt usually arrives as InterruptedException from
                    // the sleep.
                    while (!Thread.currentThread().isInterrupted() && autoSaveRunning) {
                        if (chapterCreated && contentChanged) {
                            // A failed write shows a toast but still clears contentChanged, so the
                            // same text is not retried until the next edit.
                            boolean result = target.setValue(editText.getText().toString());

                            if (!result) {
                                showToast("自动保存出现错误，请手动保存");
                            }

                            contentChanged = false;
                        }

                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs after the loop however it ended, writing any edit made since the last poll.
                if (contentChanged && !target.setValue(editText.getText().toString())) {
                    showToast("自动保存出现错误，请手动保存");
                }
                contentChanged = false;
            }
        });
        autoSaveThread.start();
    }

    /**
     * Waits for the autosave thread to end, so its last write lands before the editor or the
     * book changes.
     */
    private void stopAutoSave() {
        // Clearing the flag as well as interrupting gives the loop two ways to stop at its next
        // check.
        autoSaveRunning = false;
        if (autoSaveThread != null) {
            autoSaveThread.interrupt();
            try {
                // join blocks the calling UI thread until the thread's final write is done. On a
                // later call the old thread has already ended and join returns at once.
                autoSaveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "isNew" extra: 1, 2 and 3 open the new-volume, new-chapter and new-outline
     * dialogs, and any other value opens nothing. The dialog targets the last volume (and, for
     * chapters, its last chapter) or the last outline, and switches currentTab to the matching
     * list.
     */
    private void handleIntent() {
        boolean handleAddChapter = true;

        Intent intent = getIntent();
        switch (intent.getIntExtra("isNew", 0)) {
            case 1:
                dialogType = TYPE_NEW_VOLUME;
                break;
            case 2:
                dialogType = TYPE_NEW_CHAPTER;
                break;
            case 3:
                dialogType = TYPE_NEW_OUTLINE;
                break;
            default:
                handleAddChapter = false;
                break;
        }
        if (handleAddChapter) {
            drawerLayout.openDrawer(Gravity.LEFT);
            // With 3 volumes and 5 chapters in the last one, the pending position becomes group 2,
            // child 4.
            pendingPosition.groupIndex = chapters.size() - 1;

            if (dialogType == TYPE_NEW_OUTLINE) {
                pendingPosition.childIndex = outlines.size() - 1;
                currentTab = 1;
            } else {
                pendingPosition.childIndex = chapters.get(pendingPosition.groupIndex).chapters.size() - 1;
                currentTab = 0;
            }
            showEditDialog();
        }

        // Runs in every case, so the visible list and tab indicator match currentTab, whether it
        // came from the book's saved state or from the intent.
        updateNavigationView(true);
    }

    /**
     * Shows only the list for currentTab and saves the tab in the book. updateTab is false when
     * called from the tab listener, where the tab strip has already moved.
     */
    private void updateNavigationView(boolean updateTab) {
        if (currentTab == 0) {
            chapterList.setVisibility(View.VISIBLE);
            outlineList.setVisibility(View.GONE);
        } else {
            chapterList.setVisibility(View.GONE);
            outlineList.setVisibility(View.VISIBLE);
        }

        book.setTypePosition(currentTab);
        if (updateTab) {
            tabLayout.setScrollPosition(currentTab, 0F, true);
        }
    }

    private void hideKeyboard() {
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posts to the UI thread, so the save, export and autosave threads can call it.
     */
    private void showToast(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Activity_codeword.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The find bar and the punctuation bar share the bottom slot; showing one hides the other.
     */
    private void toggleFindBar(boolean toFind) {
        View punctuation = findViewById(R.id.codeword_bottom_punctuation);
        View findword = findViewById(R.id.codeword_bottom_findword);
        if (toFind){
            punctuation.setVisibility(View.GONE);
            findword.setVisibility(View.VISIBLE);
        } else {
            punctuation.setVisibility(View.VISIBLE);
            findword.setVisibility(View.GONE);
        }
    }

    /**
     * Expanding sizes the panel to the measured keyboard height, so it fills the space the
     * keyboard left, or 400 px before any keyboard has been seen. Collapsing also resets
     * bottomPanelState to INPUT_PANEL and swaps the More icon back.
     */
    private void toggleBottomPanel(boolean expand) {
        ScrollView scrollView = findViewById(R.id.scrollview_toolbar_bottom);
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        int oldHeight = layoutParams.height;
        ImageButton button = findViewById(R.id.toolbutton_more);

        if (expand) {
            layoutParams.height = keyboardHeight > 0 ? keyboardHeight : 400;
            button.setImageDrawable(getResources().getDrawable(R.drawable.v10_public_back_more_icon));
        } else {
            bottomPanelState = INPUT_PANEL;
            layoutParams.height = 0;
            button.setImageDrawable(getResources().getDrawable(R.drawable.v10_public_setting));
        }

        // Called from every global layout: a new layout is asked for only when the height
        // changed, or each layout would start the next one.
        if (layoutParams.height != oldHeight) scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Chooses what fills the bottom area: the tool row, the function group or the color group.
     * Text and background color share one color group; backgroundColorMode records which one a
     * pick applies to.
     */
    private void showBottomPanel (int index) {
        View toolbar = findViewById(R.id.toolbar_bottom_ScrollView);
        TextView textView = findViewById(R.id.toolbuton_hinttext);
        View color_layout = findViewById(R.id.group_color_button);
        View panel_layout = findViewById(R.id.group_function_button);

        switch (index){
            case INPUT_PANEL:
                toolbar.setVisibility(View.VISIBLE);
                color_layout.setVisibility(View.GONE);
                panel_layout.setVisibility(View.GONE);
                break;

            case FUNCTION_PANEL:
                textView.setText("更多设置");
                toolbar.setVisibility(View.GONE);
                color_layout.setVisibility(View.GONE);
                panel_layout.setVisibility(View.VISIBLE);
                break;

            case COLOR_PANEL:
                backgroundColorMode = false;
                textView.setText("字体颜色");
                toolbar.setVisibility(View.GONE);
                color_layout.setVisibility(View.VISIBLE);
                panel_layout.setVisibility(View.GONE);
                break;

            case BG_COLOR_PANEL:
                backgroundColorMode = true;
                textView.setText("背景颜色");
                toolbar.setVisibility(View.GONE);
                color_layout.setVisibility(View.VISIBLE);
                panel_layout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Refuses a name equal, after trimming, to a sibling chapter's name in the same volume.
     * Otherwise the store inserts the chapter at childIndex, the adapter gets the same row, and
     * the adapter's selection becomes chapterPosition and is saved in the book. Returning false
     * keeps the edit dialog open.
     */
    private boolean addChapter(int groupIndex, int childIndex, String chaptTitle) {
        List<app.booklist.Chapter> currentChapters = chapters.get(groupIndex).chapters;
        int childNum = currentChapters.size();

        for (int i = 0; i < childNum; i++){
            if(chaptTitle.trim().compareTo(currentChapters.get(i).title.trim()) == 0){
                showToast("章节名重复");
                return false;
            }
        }

        Chapter storeChapter = book.getSections().get(groupIndex).addSubsection(childIndex, chaptTitle);
        if (storeChapter == null) {
            showToast("添加失败！");
            return false;
        } else {
            chapterAdapter.addChild(groupIndex, childIndex, chaptTitle, storeChapter.getId());
            // The adapter decides which row is selected after the insert, and onDialogConfirm's
            // updatePosition then loads that row.
            chapterPosition.groupIndex = chapterAdapter.getSelectedGroup();
            chapterPosition.childIndex = chapterAdapter.getSelectedChild();
            book.setTypePosition(0);
            book.setGroupPosition(chapterPosition.groupIndex);
            book.setChildPosition(chapterPosition.childIndex);

            drawerLayout.closeDrawer(Gravity.LEFT);
            showToast("添加成功！");
            return true;
        }
    }

    /**
     * Same duplicate check across all volume names. The new volume's group becomes
     * chapterPosition.groupIndex. The drawer stays open, and since onDialogConfirm skips
     * updatePosition for TYPE_NEW_VOLUME, the editor keeps its text.
     */
    private boolean addVolume(int groupIndex, String volumeName) {
        int volumeNum = chapters.size();
        for (int i = 0; i < volumeNum; i++){
            if(volumeName.trim().compareTo(chapters.get(i).title.trim()) == 0){
                showToast("分卷名重复");
                return false;
            }
        }

        SubsectionStore volumeContent = book.addSection(groupIndex, volumeName);
        if (volumeContent == null) {
            showToast("添加失败！");
            return false;
        } else {
            chapterAdapter.addGroup(groupIndex, volumeName, volumeContent.getTableName());
            chapterPosition.groupIndex = chapterAdapter.getSelectedGroup();
            book.setTypePosition(0);
            book.setGroupPosition(chapterPosition.groupIndex);

            showToast("添加成功！");
            return true;
        }
    }

    /**
     * Works like addChapter on the flat outline list, with a duplicate check over all outline
     * titles; success shows no toast.
     */
    private boolean addOutline(int outlineIndex, String chaptTitle) {
        for (int i = 0; i < outlines.size(); i++){
            if(chaptTitle.trim().compareTo(outlines.get(i).title.trim()) == 0){
                showToast("大纲名重复");
                return false;
            }
        }

        Chapter storeChapter = book.addChapter(outlineIndex, chaptTitle);
        if (storeChapter == null) {
            showToast("添加失败！");
            return false;
        } else {
            outlineAdapter.addItem(outlineIndex, chaptTitle, storeChapter.getId());
            outlinePosition = outlineAdapter.getSelectedPosition();
            book.setTypePosition(1);
            book.setOutlinePosition(outlinePosition);

            drawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        }
    }

    /**
     * The store removes the volume first; the adapter is touched only when that succeeds, and its
     * newly selected group is then saved.
     */
    private void deleteVolume(int groupIndex) {
        boolean result = book.removeSection(groupIndex);
        if (!result) {
            showToast("删除失败！");
        } else {
            chapterAdapter.removeGroup(groupIndex);
            chapterPosition.groupIndex = chapterAdapter.getSelectedGroup();
            book.setGroupPosition(chapterPosition.groupIndex);

            showToast("删除成功！");
        }
    }

    /**
     * After a removal, the adapter's selected child becomes the current one, is saved and is
     * scrolled to; chapterPosition.groupIndex is left as it was.
     */
    private void removeChapter(int groupIndex, int childIndex) {
        boolean result = book.getSections().get(groupIndex).removeSubsection(childIndex);
        if (!result) {
            showToast("删除失败！");
        } else {
            chapterAdapter.removeChild(groupIndex, childIndex);
            chapterPosition.childIndex = chapterAdapter.getSelectedChild();
            book.setChildPosition(chapterPosition.childIndex);
            chapterList.setSelectedChild(chapterPosition.groupIndex, chapterPosition.childIndex,
                    true);
            showToast("删除成功！");
        }
    }

    /**
     * Same store-then-adapter order for outlines; elv_button_child_onclick refuses this while only
     * one outline is left.
     */
    private void deleteOutline(int childIndex) {
        boolean result = book.removeChapter(childIndex);
        if (!result) {
            showToast("删除失败！");
        } else {
            outlineAdapter.removeItem(childIndex);
            outlinePosition = outlineAdapter.getSelectedPosition();
            book.setOutlinePosition(outlinePosition);
            outlineList.setSelection(outlinePosition);
            showToast("删除成功！");
        }
    }

    /**
     * Builds a one-line name dialog whose title and prefill come from dialogType and
     * pendingPosition. The OK listener is attached after show(), since the button exists only once
     * the dialog is shown. Set this way, it replaces automatic dismissal: the dialog closes only
     * when onDialogConfirm returns true. In this method editText is the dialog's input, which
     * shadows the editor field.
     */
    private void showEditDialog() {
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelOffset(R.dimen.editDialog_LeftAndRight_Margin);
        linearLayout.setPadding(margin, 0, margin, 0);
        linearLayout.addView(editText);

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(linearLayout)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        if (dialogType == TYPE_EDIT_VOLUME_NAME) {
            dialog.setTitle("分卷重命名");
            editText.setText(chapters.get(pendingPosition.groupIndex).title);
        } else if (dialogType == TYPE_EDIT_CHAPTER_NAME) {
            dialog.setTitle("章节重命名");
            editText.setText(chapters.get(pendingPosition.groupIndex).chapters.get(pendingPosition.childIndex).title);
        } else if (dialogType == TYPE_NEW_VOLUME) {
            dialog.setTitle("在当前下方新建分卷");
        } else if (dialogType == TYPE_NEW_CHAPTER) {
            dialog.setTitle("在本卷末尾新建章节");
        } else if (dialogType == TYPE_NEW_CHAPTER_AFTER) {
            dialog.setTitle("在当前下方新建章节");
        } else if (dialogType == TYPE_EDIT_OUTLINE_NAME) {
            dialog.setTitle("大纲重命名");
            editText.setText(outlines.get(pendingPosition.childIndex).title);
        } else if (dialogType == TYPE_NEW_OUTLINE) {
            dialog.setTitle("在当前下方新建大纲");
        }


        editText.setSelection(editText.getText().length());
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed first, so all-space input counts as empty. A toast
                        // appears, onDialogConfirm(0, …) moves focus off the editor and hides the
                        // keyboard, and the dialog stays open.
                        String msg = editText.getText().toString().trim();
                        if(msg.length() != 0) {
                            if(onDialogConfirm(1, msg))
                                dialog.dismiss();
                        } else {
                            showToast("名称不能为空");
                            onDialogConfirm(0, msg);
                        }
                    }
                }
        );
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    private void confirmDelete(final int groupIndex, final int childIndex, final int type) {
        // The type is the TYPE_EDIT_* value of a volume, chapter or outline. A negative type shows
        // nothing.
        if (type < 0) return;

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Activity_codeword.this);

        if (type == TYPE_EDIT_VOLUME_NAME) {
            builder.setMessage("您确定要删除该分卷吗？");
        } else if (type == TYPE_EDIT_CHAPTER_NAME) {
            builder.setMessage("您确定要删除该章节吗？");
        } else if (type == TYPE_EDIT_OUTLINE_NAME) {
            builder.setMessage("您确定要删除该大纲吗？");
        }

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A volume delete rebuilds the whole tree with loadChapters; chapter and outline
                // deletes only update their adapters. Each path then leaves edit mode, and
                // updatePosition loads whatever entry is now selected.
                if (type == TYPE_EDIT_VOLUME_NAME) {
                    deleteVolume(groupIndex);
                    loadChapters();
                    chapterAdapter.setEditable(false);
                } else if (type == TYPE_EDIT_CHAPTER_NAME) {
                    removeChapter(groupIndex, childIndex);
                    chapterAdapter.setEditable(false);
                } else if (type == TYPE_EDIT_OUTLINE_NAME) {
                    deleteOutline(childIndex);
                    outlineAdapter.setEditable(false);
                }
                updatePosition();
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Shows a statistics popup under the word-count view. The counting runs off the UI thread and
     * the views are filled on the UI thread. The one-element array lets the inner Runnable switch
     * which TextView it fills.
     */
    private void showWordCount() {
        View word_number = LayoutInflater.from(this).inflate(R.layout.dialog_textnumber, null);
        final PopupWindow pup = new PopupWindow(word_number,
                getResources().getDimensionPixelOffset(R.dimen.textnumberPopWindowW),
                getResources().getDimensionPixelOffset(R.dimen.textnumberPopWindowH));
        final TextView[] textnumber = {word_number.findViewById(R.id.dialog_textnumber_allnumber)};
        Thread textCount = new Thread() {
            @Override
            public void run() {
                final int count = countChars(editText.getText().toString());
                final int hzcount = countChineseChars(editText.getText().toString(), true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textnumber[0].setText("总字数：" + count + "字");

                        textnumber[0] = word_number.findViewById(R.id.dialog_textnumber_hznumber);
                        textnumber[0].setText("纯字数：" + hzcount + "字");

                        textnumber[0] = word_number.findViewById(R.id.dialog_textnumber_inputnumber);
                        textnumber[0].setText("已输入：" + inputCount + "字");

                        textnumber[0] = word_number.findViewById(R.id.dialog_textnumber_timenumber);
                        long currentTime = System.currentTimeMillis();
                        // Whole minutes since the last updatePosition; speed is inputCount divided
                        // by them. 250 characters in 4 minutes shows 62, and anything under a
                        // minute shows 0.
                        long usedTimes = (currentTime - startTime) / 60000;
                        textnumber[0].setText("已用时：" + (usedTimes) + "分钟");

                        textnumber[0] = word_number.findViewById(R.id.dialog_textnumber_speednumber);
                        textnumber[0].setText("速度：" + (0) + "字/分钟");
                        if (usedTimes > 0)
                            textnumber[0].setText("速度：" + (inputCount / usedTimes) + "字/分钟");
                        pup.setAnimationStyle(R.style.popwindowAnimation);
                        Drawable background = getDrawable(R.drawable.frame);
                        pup.setBackgroundDrawable(background);
                        pup.setFocusable(false);
                        pup.setOutsideTouchable(true);//点击外部消失
                        pup.update();
                        pup.showAsDropDown(findViewById(R.id.text_munber), 0, 0); //在那个控件上弹出
                    }
                });
            }
        };
        textCount.start();
    }

    /**
     * Renders the editor into a PNG on a background thread, behind a modal progress dialog, under
     * StoragePaths.cwmDir()/<book>/<folder>/. The folder is the fixed section name for group 0,
     * "第N卷 <volume>" for other volumes, or the outline folder. The file is "第M章 <chapter>.png" or
     * "<outline>.png"; for group 2 titled V and child 0 titled C that gives <book>/第2卷 V/第1章
     * C.png.
     */
    private void saveAsPng() {
        final ProgressDialog progressDialog = ProgressDialog.show(Activity_codeword.this, "请稍后",
                "正在生成PNG位图到本地和图库...", false, false);
        Thread png_image = new Thread() {
            @Override
            public void run() {
                // Checked inside the thread, so the progress dialog is dismissed even when nothing
                // is exported.
                if (!chapterCreated) {
                    showToast("请创建章节！");
                    progressDialog.dismiss();
                    return;
                }

                String storageFile = StoragePaths.cwmDir() + bookName + "/" ;
                if (currentTab == 0) {
                    if (chapterPosition.groupIndex == 0) {
                       storageFile += "作品相关" + "/";
                    } else {
                       storageFile += "第" + chapterPosition.groupIndex + "卷" + " " + chapters.get(chapterPosition.groupIndex).title + "/";
                    }
                } else {
                    storageFile += "大纲" + "/";
                }

                File filePath = new File(storageFile);
                if (!filePath.exists()) {
                    if (!filePath.mkdirs()) {
                        showToast("文件夹创建失败！");
                        progressDialog.dismiss();
                        return;
                    }
                }

                if (currentTab == 0) {
                    storageFile += "第" + (chapterPosition.childIndex + 1) + "章" +
                            " " + chapters.get(chapterPosition.groupIndex).chapters.get(chapterPosition.childIndex).title + ".png";
                } else {
                    storageFile += outlines.get(outlinePosition).title + ".png";
                }

                File f = new File(storageFile);

                try {
                    f.createNewFile();
                    // The numbered toasts tell failures apart: 1 for a file that isn't writable, 2
                    // for a failed write, 3 for a failed file creation and 4 for a failed close.
                    if (f.canWrite() == false){
                        showToast("保存失败(1)");
                    }
                    else {
                        FileOutputStream fOut = null;
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides the cursor for the capture; it is shown again once the
                                    // thread finishes.
                                    editText.setCursorVisible(false);
                                }
                            });

                            fOut = new FileOutputStream(f, false);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The bitmap takes the editor's width and height, so it holds the
                            // whole text view as laid out.
                            Bitmap bm = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(bm);
                            editText.draw(canvas);

                            // The quality value has no effect for PNG, which is lossless.
                            bm.compress(Bitmap.CompressFormat.PNG, 70, bos);
                            fOut.write(bos.toByteArray());
                            fOut.flush();
                            Uri uri = Uri.fromFile(f);
                            // The media-scanner broadcast makes the new file visible to gallery
                            // apps.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                            showToast("已保存到相册，同时生成png至：" + storageFile);

                        } catch (IOException e) {
                            e.printStackTrace();
                            showToast("保存失败(2)");
                        } finally {
                            if (fOut != null) {
                                try {
                                    fOut.close();
                                } catch (IOException e) {
                                    showToast("保存失败(4)");
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast("保存失败(3)");
                }

                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editText.setCursorVisible(true);
                    }
                });
            }
        };
        png_image.start();
    }

    /**
     * Writes the editor text to the same folder layout as saveAsPng, with a .txt name, on a
     * background thread. Writability is checked on the folder, and FileWriter uses the platform
     * default charset.
     */
    private void saveAsTxt() {
        final ProgressDialog progressDialog = ProgressDialog.show(Activity_codeword.this, "请稍后",
                "正在生成本章为TXT...", false, false);
        Thread txtExport = new Thread() {
            @Override
            public void run() {
                if (!chapterCreated) {
                    showToast("请创建章节！");
                    progressDialog.dismiss();
                    return;
                }

                String storageFile = StoragePaths.cwmDir() + bookName + "/" ;
                if (currentTab == 0) {
                    if (chapterPosition.groupIndex == 0) {
                        storageFile += "作品相关" + "/";
                    } else {
                        storageFile += "第" + chapterPosition.groupIndex + "卷" + " " + chapters.get(chapterPosition.groupIndex).title + "/";
                    }
                } else {
                    storageFile += "大纲" + "/";
                }

                File filePath = new File(storageFile);
                if (!filePath.exists()) {
                    if (!filePath.mkdirs()) {
                        showToast("文件夹创建失败！");
                        progressDialog.dismiss();
                        return;
                    }
                }

                if (currentTab == 0) {
                    storageFile += "第" + (chapterPosition.childIndex + 1) + "章" +
                            " " + chapters.get(chapterPosition.groupIndex).chapters.get(chapterPosition.childIndex).title + ".txt";
                } else {
                    storageFile += outlines.get(outlinePosition).title + ".txt";
                }
                if (filePath.canWrite()){
                    FileWriter fWriter = null;
                    try {
                        fWriter = new FileWriter(storageFile, false);
                        fWriter.write(editText.getText().toString());
                        fWriter.flush();
                        showToast("已生成txt至：" + storageFile);
                    } catch (IOException e) {
                        showToast("保存失败(2)！");
                        e.printStackTrace();
                    } finally {
                        if (fWriter != null) {
                            try {
                                fWriter.close();
                            } catch (IOException e) {
                                showToast("关闭失败！");
                            }
                        }
                    }
                } else {
                    showToast("保存失败(1)！");
                }

                progressDialog.dismiss();
            }
        };
        txtExport.start();
    }

    /**
     * Manual save: writes the editor text to the current entry on a background thread, reading
     * chapterPosition or outlinePosition when the thread runs. contentChanged is left as it is, so
     * autosave may write the same text again.
     */
    private void saveContent () {
        if (!chapterCreated) {
            showToast("请创建章节！");
            return;
        }

        Thread thread = new Thread () {
            @Override
            public void run() {
                boolean result;

                if (currentTab == 0) {
                    result = book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex)
                            .setValue(editText.getText().toString());
                } else {
                    result = book.getChapters().get(outlinePosition).setValue(editText.getText().toString());
                }

                if (result) showToast("保存完毕！");
                else showToast("保存出错！请检查你的储存空间是否充足，或退出APP后再试");
            }
        };
        thread.start();
    }

    /**
     * Detects the keyboard from layout changes: a gap of at least 400 px between the screen height
     * and the root view's visible bottom counts as shown. On a 2000 px screen with the root ending
     * at 1200, the 800 px gap means shown. The first such gap becomes keyboardHeight.
     */
    private void setupKeyboardListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            Rect r = new Rect();
            ImageButton keyboardButton = findViewById(R.id.toolbutton_keyboard);
            @Override
            public void onGlobalLayout() {
                screenHeight = getResources().getDisplayMetrics().heightPixels;
                rootView.getGlobalVisibleRect(r);

                if ((screenHeight - (r.bottom)) >= 400) {
                    keyboardShown = true;

                    if (keyboardHeight <= 0)
                        keyboardHeight = (screenHeight - (r.bottom));

                    keyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.v10_public_icon_hide_keyboard));
                    // A panel and the keyboard can't show together, so the panel collapses and the
                    // state resets to INPUT_PANEL.
                    if (bottomPanelState != INPUT_PANEL) {
                        toggleBottomPanel(false);
                        bottomPanelState = INPUT_PANEL;
                    }
                } else {
                    keyboardShown = false;

                    keyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.v10_public_icon_keyboard));
                    // With the keyboard gone, a requested panel expands into its space. This is
                    // how the panel buttons work while typing: they set bottomPanelState and hide
                    // the keyboard, and the next layout pass opens the panel.
                    if (bottomPanelState == INPUT_PANEL) {
                        toggleBottomPanel(false);
                    } else {
                        toggleBottomPanel(true);
                    }
                }
                // Runs on every layout so the bottom content always matches bottomPanelState.
                showBottomPanel(bottomPanelState);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Installs the editor's listeners. The text watcher counts, highlights and records each edit,
     * and the key listener manages indents on Enter and Delete. On API 23 and above, a scroll
     * listener hides and shows the toolbar.
     */
    private void setupTextWatcher() {
        findKeywords = SensitiveWordStore.getWords();
        textWatcher = new TextWatcher() {
            int charCount;
            String snippet;
            int snippetStart;
            int snippetEnd;
            int changeStart;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                TextView tv = findViewById(R.id.text_munber);
                // The whole text is recounted on every change, so the cost grows with the
                // chapter's length.
                charCount = countChars(charSequence.toString());
                tv.setText(charCount + "字");

                //记录变动位置附近的文本片段，用于敏感词高亮
                changeStart = start;
                // The snippet starts up to six characters before the change and ends where the
                // changed text ends. start 10 with count 2 gives the range 4 to 12; start 3 with
                // count 2 gives 0 to 5.
                snippetStart =  (start - 6) < 0 ? 0 : start - 6;
                snippetEnd = ((start + count + 6) > (start + count)) ? (start + count) : (start + count + 6);
                snippet = charSequence.subSequence(snippetStart,snippetEnd).toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                toolbar.setVisibility(View.VISIBLE);

                if (findSensitive) {
                    // Each word is matched case-insensitively within the snippet, and each
                    // occurrence gets a yellow background and red text. Indexes are shifted by
                    // snippetStart: with snippetStart 4, a two-letter word found at 3 is marked
                    // from 7 to 9.
                    for (int i = 0; i < findKeywords.size(); i++) {
                        String keyword = findKeywords.get(i);
                        if(snippet.toUpperCase().contains(keyword.toUpperCase())){
                            int offset = 0;
                            while (true){
                                int index = snippet.toUpperCase().indexOf(keyword.toUpperCase(), offset);
                                if (index == -1) break;
                                else {
                                    editText.setCursorVisible(true);

                                    editable.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            snippetStart + index, snippetStart + index + keyword.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    editable.setSpan(new ForegroundColorSpan(Color.RED),
                                            snippetStart + index, snippetStart +index + keyword.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    // Searching resumes after the match, so occurrences are taken
                                    // left to right without overlap.
                                    offset = index + keyword.length();
                                }
                            }
                        }
                    }
                }

                // Nothing below runs when no entry is loaded.
                if (chapterCreated) {
                    contentChanged = true;
                    if (currentTab == 0) {
                        // The count and cursor go to the store on every change; autosave writes
                        // only the text.
                        book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex).setCount(charCount, true);
                        book.getSections().get(chapterPosition.groupIndex).getSubsections().get(chapterPosition.childIndex).setSelection(editText.getSelectionStart(), true);
                    } else {
                        book.getChapters().get(outlinePosition).setCount(charCount, true);
                        book.getChapters().get(outlinePosition).setSelection(editText.getSelectionStart(), true);
                    }

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    book.setTime(simpleDateFormat.format(date));

                    // Only growth counts as input: at lastCharCount 100, typing up to 103 adds 3.
                    // Deleting down to 98 adds nothing but lowers the base, so retyping those
                    // characters counts them again. The daily record then gets startCharCount +
                    // inputCount and the elapsed time plus baseUsedTime.
                    int increase = charCount - lastCharCount;
                    if (increase >= 0) {
                        inputCount += increase;
                        RecordDatabase.updateRecord(startCharCount + inputCount,
                                System.currentTimeMillis() - startTime + baseUsedTime);
                    }
                    lastCharCount = charCount;

                    if (currentTab == 0) {
                        // Keeps the drawer's count for this entry in step with the editor.
                        chapters.get(chapterPosition.groupIndex).chapters.get(chapterPosition.childIndex).wordCount = charCount;
                        chapterAdapter.notifyDataSetChanged();
                    } else {
                        outlines.get(outlinePosition).wordCount = charCount;
                        outlineAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keycode, KeyEvent keyEvent) {
                //按下按键时
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyEvent.getKeyCode()){
                        // With indent on, Enter inserts a newline plus the indent and consumes the
                        // key, so each new paragraph starts indented.
                        case KeyEvent.KEYCODE_ENTER :
                            if (firstIndent) {
                                int position = editText.getSelectionStart();
                                editText.getEditableText().insert(position, "\n" + indent);
                                return true;
                            }
                            break;

                        // Handled only when nothing is selected. At offset 2 after a leading
                        // indent, the indent is kept while indent mode is on and deleted whole
                        // when it is off. When the three characters before the cursor are a
                        // newline plus the indent, one press removes all three and joins the
                        // paragraph to the previous one; "ab", newline, indent becomes "ab".
                        case KeyEvent.KEYCODE_DEL :
                            int position = editText.getSelectionStart();
                            if(position == editText.getSelectionEnd()) {
                                String allStr = editText.getText().toString();
                                String indent_ = "\n" + indent;
                                if(position == indent.length()) {
                                    String s1 = allStr.subSequence(0, position).toString();
                                    if (s1.compareTo(indent) == 0) {
                                        if (firstIndent) return true;
                                        editText.getEditableText().delete(0, position);
                                        break;
                                    }
                                }
                                if (position >= indent_.length()) {
                                    String s1 = allStr.subSequence(position - indent_.length(), position).toString();
                                    if (s1.compareTo(indent_) == 0) {
                                        editText.getEditableText().delete(position - indent_.length(), position);
                                        return true;
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= 23) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                boolean on_anim = false;

                @Override
                public void onScrollChange(View view, int i, int scrollY, int i2, int oldScrollY) {
                    // When scrollY grows, the toolbar is shown. Otherwise it stays shown while
                    // scrollY is under twice toolbarHeight (112 for a height of 56) and slides out
                    // beyond that. on_anim blocks a second slide-out while one runs, and the
                    // toolbar becomes GONE only when the out-animation ends.
                    if ((oldScrollY - scrollY) < 0) {
                        if (toolbar.getVisibility() == View.GONE) {
                            if (!on_anim) {
                                toolbar.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(Activity_codeword.this, R.anim.toolbar_in_anim);
                                toolbar.startAnimation(animation);
                            }
                        }
                    } else {
                        if (scrollY < toolbarHeight * 2) {
                            if (toolbar.getVisibility() == View.GONE) {
                                toolbar.setVisibility(View.VISIBLE);
                                if (!on_anim) {
                                    Animation animation = AnimationUtils.loadAnimation(Activity_codeword.this, R.anim.toolbar_in_anim);
                                    toolbar.startAnimation(animation);
                                }
                            }
                        } else {
                            if (toolbar.getVisibility() == View.VISIBLE) {
                                if (!on_anim) {
                                    on_anim = true;
                                    Animation animation = AnimationUtils.loadAnimation(Activity_codeword.this, R.anim.toolbar_out_anim);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            toolbar.setVisibility(View.GONE);
                                            on_anim = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                    });
                                    toolbar.startAnimation(animation);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Dragging the drawer hides the keyboard. Opening it either loads and binds the lists, if
     * nothing is loaded yet, or scrolls to the current entry. Closing it refocuses the editor and
     * leaves edit mode in both lists.
     */
    private void setupDrawer () {
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) { //滑动状态改变
                if (keyboardShown) hideKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {//打开
                editText.clearFocus();

                if (!dataLoaded) {
                    refreshLayout.setRefreshing(true);
                    // bindListeners runs again here, re-reading the positions saved in the book
                    // before the lists are used.
                    loadChapters();
                    bindListeners();
                    dataLoaded = true;
                } else {
                    if (currentTab == 0) {
                        if(chapterAdapter.isChildValid(chapterPosition.groupIndex, chapterPosition.childIndex)) {
                            chapterList.expandGroup(chapterPosition.groupIndex, true);
                            chapterList.setSelectedChild(chapterPosition.groupIndex, chapterPosition.childIndex, true);
                        }
                    } else if (currentTab == 1) {
                        if(outlineAdapter.isValid(outlinePosition))
                            outlineList.setSelection(outlinePosition);
                    }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {//隐藏
                hideKeyboard();
                editText.requestFocus();

                chapterAdapter.setEditable(false);
                outlineAdapter.setEditable(false);
            }
        };

        drawerLayout.addDrawerListener(drawerListener);
    }

    /**
     * setupTextWatcher runs before any text is loaded. bindListeners runs last because it reads
     * the saved tab and positions that loadChapters and loadOutlines use next.
     */
    private void initViews() {
        setupTextWatcher();
        setupKeyboardListener();
        setupDrawer();

        setupSwitches();
        bindListeners();
    }

    /**
     * Each switch updates its flag and saves it under the key loadSettings reads. The indent flag
     * affects later Enter and Delete presses and the placeholder on the next load; the line flag
     * goes to the editor at once.
     */
    private void setupSwitches(){
        Switch sensitiveSwitch = findViewById(R.id.switch_find_sensitive);
        sensitiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                findSensitive = b;

                SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("FindSensitiveword", findSensitive);
                editor.apply();
                editor.commit();
            }
        });

        Switch indentSwitch = findViewById(R.id.switch_first_indent);
        indentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                firstIndent = isChecked;

                SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("FirstIndent", firstIndent);
                editor.apply();
                editor.commit();
            }
        });

        Switch lineSwitch = findViewById(R.id.switch_first_line);
        lineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showLine = isChecked;
                SharedPreferences preferences = getSharedPreferences("codeword_setting", MODE_PRIVATE);
                editText.setShowline(showLine);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("TextLine", showLine);
                editor.apply();
                editor.commit();
            }
        });
    }

    /**
     * Restores currentTab, the outline index and the chapter group and child from the book, then
     * wires the list listeners. A tap on a chapter or outline saves the new position, closes the
     * drawer and calls updatePosition. Its stopAutoSave first writes any pending edit to the entry
     * being left.
     */
    private void bindListeners() {
        outlinePosition = book.getOutlinePosition();
        currentTab = book.getTypePosition();
        chapterPosition.childIndex = book.getChildPosition();
        chapterPosition.groupIndex = book.getGroupPosition();
        chapterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                chapterAdapter.setSelected(groupPosition, childPosition);
                chapterList.setSelectedChild(groupPosition, childPosition, true);

                book.setTypePosition(0);
                book.setGroupPosition(groupPosition);
                book.setChildPosition(childPosition);

                currentTab = 0;
                chapterPosition.childIndex = childPosition;
                chapterPosition.groupIndex = groupPosition;
                drawerLayout.closeDrawer(Gravity.LEFT);

                updatePosition();
                return false;
            }
        });

        chapterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the adapter's edit mode and, when turning it on, scrolls to
                // the pressed row.
                chapterAdapter.setEditable(!chapterAdapter.isEditable());
                if (chapterAdapter.isEditable()) {
                    chapterList.smoothScrollToPosition(position);
                }
                return true;
            }
        });

        chapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                // Pull-to-refresh is enabled only at the very top of the list, with item 0 visible
                // and its top edge at 0. Below that, a downward swipe scrolls the list instead of
                // refreshing.
                if(view != null && view.getChildCount() > 0){
                    boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                //RefreshLayout可用
                refreshLayout.setEnabled(enable);
            }
        });


        outlineList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if(view != null && view.getChildCount() > 0){
                    boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                //RefreshLayout可用
                refreshLayout.setEnabled(enable);
            }
        });

        outlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                outlineAdapter.setSelectedPosition(position);
                outlineList.setSelection(position);

                book.setTypePosition(1);
                book.setOutlinePosition(position);

                currentTab = 1;
                outlinePosition = position;
                drawerLayout.closeDrawer(Gravity.LEFT);

                updatePosition();
            }
        });

        outlineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                outlineAdapter.setEditable(!outlineAdapter.isEditable());
                if (outlineAdapter.isEditable()) {
                    outlineList.smoothScrollToPosition(position);
                }
                return true;
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting or reselecting a tab switches lists and reloads the editor with that
                // tab's current entry; false is passed because the tab strip already shows the
                // choice.
                currentTab = tab.getPosition();
                updateNavigationView(false);
                updatePosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                updateNavigationView(false);
                updatePosition();
            }
        });
    }

    /**
     * type 0 is the empty-name path from showEditDialog and only clears editor focus and hides the
     * keyboard. type 1 performs the dialogType action on pendingPosition; returning false keeps
     * the dialog open for another try.
     */
    public boolean onDialogConfirm(int type, String msg) {
        if (type == 0){
            editText.clearFocus();
            focusView.requestFocus();

            if (keyboardShown) hideKeyboard();

            return true;
        } else if (type == 1) {
            if (msg.length() == 0) {
                showToast("请输入名称");
                return false;
            }

            if(dialogType == TYPE_EDIT_VOLUME_NAME) {

                // The drawer title changes only after the store accepts the new name.
                if(book.getSections().get(pendingPosition.groupIndex).setChapterName(msg, true)) {
                    chapters.get(pendingPosition.groupIndex).title = msg;
                    showToast("修改成功！");
                } else {
                    showToast("修改失败！");
                    return false;
                }
            } else if(dialogType == TYPE_EDIT_CHAPTER_NAME) {
                if(book.getSections().get(pendingPosition.groupIndex).getSubsections().get(pendingPosition.childIndex)
                        .setChapterName(msg, true)) {
                    chapters.get(pendingPosition.groupIndex).chapters.get(pendingPosition.childIndex).title = msg;
                    showToast("修改成功！");
                } else {
                    showToast("修改失败！");
                    return false;
                }
            } else if(dialogType == TYPE_NEW_VOLUME) {
                if(!addVolume(pendingPosition.groupIndex, msg)) {
                    return false;
                }
            } else if(dialogType == TYPE_NEW_CHAPTER) {
                // A new chapter at the volume's end passes the index of its last existing chapter:
                // 4 for a volume of five, -1 for an empty one.
                if (!addChapter(pendingPosition.groupIndex, chapters.get(pendingPosition.groupIndex).chapters.size() - 1, msg)) {
                    return false;
                }
            } else if(dialogType == TYPE_NEW_CHAPTER_AFTER) {
                if(!addChapter(pendingPosition.groupIndex, pendingPosition.childIndex, msg)) {
                    return false;
                }
            } else if(dialogType == TYPE_EDIT_OUTLINE_NAME) {
                if(book.getChapters().get(pendingPosition.childIndex).setChapterName(msg, true)) {
                    outlines.get(pendingPosition.childIndex).title = msg;
                    showToast("修改成功！");
                } else {
                    showToast("修改失败！");
                    return false;
                }
            } else if(dialogType == TYPE_NEW_OUTLINE) {
                if(!addOutline(pendingPosition.childIndex, msg)) {
                    return false;
                }
            }

            // After any success both lists leave edit mode. dialogType <= TYPE_NEW_VOLUME matches
            // volume rename, chapter rename and new volume; those and outline rename move focus
            // off the editor. Every type except new volume then reloads the editor, which first
            // writes any pending edit.
            chapterAdapter.setEditable(false);
            outlineAdapter.setEditable(false);
            if (dialogType <= TYPE_NEW_VOLUME || dialogType == TYPE_EDIT_OUTLINE_NAME) {
                editText.clearFocus();
                focusView.requestFocus();
            }
            if (dialogType != TYPE_NEW_VOLUME) {
                updatePosition();
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // chapterCreated is cleared and autosave is stopped, writing any pending edit, before the
        // book is closed, because that final write still needs the store open.
        chapterCreated = false;
        stopAutoSave();

        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        editText.removeTextChangedListener(textWatcher);
        drawerLayout.removeDrawerListener(drawerListener);

        book.close();
        super.onDestroy();
    }

    /**
     * Handles the buttons on a volume row. The tag is the ChapterPosition object itself, so
     * setting childIndex to -1 changes the tag object as well. Group 0 can't be renamed or
     * deleted, and every button leaves edit mode afterwards.
     */
    public void elv_button_group_onclick(View view) {
        pendingPosition = (ChapterPosition) view.getTag();
        pendingPosition.childIndex = -1;
        currentTab = 0;

        switch (view.getId()) {
            case R.id.codeword_head_reName:
                if (pendingPosition.groupIndex == 0) {
                    Toast.makeText(this, "作品相关无法重命名！", Toast.LENGTH_SHORT).show();
                    break;
                }
                dialogType = TYPE_EDIT_VOLUME_NAME;
                showEditDialog();
                break;

            case R.id.codeword_head_newSub:
                dialogType = TYPE_NEW_VOLUME;
                showEditDialog();
                break;

            case R.id.codeword_head_newChapter:
                dialogType = TYPE_NEW_CHAPTER;
                showEditDialog();
                break;

            case R.id.codeword_head_delete:
                if(pendingPosition.groupIndex == 0) {
                    Toast.makeText(this, "作品相关无法删除！", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    confirmDelete(pendingPosition.groupIndex, -1, TYPE_EDIT_VOLUME_NAME);
                }
                break;

            default:
                break;
        }

        chapterAdapter.setEditable(false);
    }

    /**
     * Handles the buttons on a chapter or outline row. The tag gives both indexes, and currentTab
     * decides whether the action targets a chapter or an outline. The last outline can't be
     * deleted.
     */
    public void elv_button_child_onclick(View view) {
        pendingPosition = (ChapterPosition)view.getTag();
        switch (view.getId()) {
            case R.id.codeword_child_reName:
                dialogType = currentTab == 0 ? TYPE_EDIT_CHAPTER_NAME : TYPE_EDIT_OUTLINE_NAME;
                showEditDialog();
                break;

            case R.id.codeword_child_newChapter:
                dialogType = currentTab == 0 ? TYPE_NEW_CHAPTER_AFTER : TYPE_NEW_OUTLINE;
                showEditDialog();
                break;

            case R.id.codeword_child_delete:
                if (currentTab == 1) {
                    if (outlines.size() <= 1) {
                        Toast.makeText(this, "不能再删除了哦", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    confirmDelete(pendingPosition.groupIndex, pendingPosition.childIndex, TYPE_EDIT_OUTLINE_NAME);
                } else {
                    confirmDelete(pendingPosition.groupIndex, pendingPosition.childIndex, TYPE_EDIT_CHAPTER_NAME);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Find and replace in the editor; the keyword is matched literally and case-sensitively.
     */
    public void codeword_findword_onclick(View view) {
        EditText findword = findViewById(R.id.toolbar_bottom_findword_editText1);
        String keyword = findword.getText().toString();
        int start;

        switch (view.getId()){
            case R.id.toolbar_bottom_findword_placeAll:
                if (keyword.length() > 0) {
                    EditText replaceWord = findViewById(R.id.toolbar_bottom_findword_editText2);
                    String content = editText.getText().toString();
                    // Replace-all swaps every literal occurrence and sets the whole text, which
                    // passes through the text watcher like any edit; the cursor goes to the end.
                    content = content.replace(keyword, replaceWord.getText().toString());
                    editText.setText(content);
                    editText.setSelection(editText.getText().length());
                    showToast("替换完成");
                } else {
                    showToast("请输入需要查找的内容");
                }
                break;

            case R.id.toolbar_bottom_findword_close:
                toggleFindBar(false);
                break;

            case R.id.toolbar_bottom_findword_next:
                editText.requestFocus();
                if (keyword.length() > 0) {
                    // Find-next searches from the selection end, so repeated presses step forward.
                    // In "abcabc" with keyword "bc", the first press selects 1 to 3, the next 4 to
                    // 6, and the third finds nothing; the search does not wrap.
                    start = editText.getSelectionEnd();
                    String text = editText.getText().toString();
                    if (start <= 0) start = editText.getSelectionStart();

                    int index = text.indexOf(keyword, start);
                    if (index > -1) editText.setSelection(index, index + keyword.length());
                    else showToast("未找到查找内容");
                } else {
                    showToast("请输入需要查找的内容");
                }
                break;

            case R.id.toolbar_bottom_findword_up:
                editText.requestFocus();
                if (keyword.length() > 0) {
                    // Find-previous searches only the text before the selection start. With 4 to 6
                    // selected in "abcabc", the prefix "abca" gives the match at 1.
                    start = editText.getSelectionStart();
                    String text = editText.getText().toString();
                    text = text.substring(0, start);
                    int index = text.lastIndexOf(keyword);
                    if (index > -1) editText.setSelection(index, index + keyword.length());
                    else showToast("未找到查找内容");
                } else {
                    showToast("请输入需要查找的内容");
                }
                break;
        }
    }

    /**
     * Inserts the tapped button's label, with spaces removed, at the cursor. Two-character labels
     * other than "……" and "——" count as a pair, and the cursor goes between them: inserting "“”"
     * at 10 leaves it at 11.
     */
    public void toolbutton_punctuation_onclick(View view) {
        Button button = (Button) view;
        String symbol = button.getText().toString().replaceAll(" ", "");
        int currentPosition = editText.getSelectionStart();
        editText.getEditableText().insert(currentPosition, symbol);
        if(symbol.length() == 2 && symbol.compareTo("……") != 0 && symbol.compareTo("——") != 0) {
            editText.setSelection(currentPosition + 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While drawerLayout.isDrawerOpen(Gravity.LEFT) holds, Back runs drawerLayout.closeDrawer(Gravity.LEFT) and
        // skips super, so the activity is not finished.
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public void toolbutton_onclick(View view) {
        switch (view.getId()){
            case R.id.toolbutton_chapter_search:
                toggleFindBar(true);
                break;

            case R.id.toolbutton_new:
                Intent intent = new Intent();
                // Opens Activity_newnovel with the extra "taype" set to "newChapter".
                intent.putExtra("taype", "newChapter");
                intent.setClass(Activity_codeword.this, Activity_newnovel.class);
                startActivity(intent);
                break;

            case R.id.toolbutton_night:
                applyNightMode(!nightMode);
                break;

            case R.id.codeword_toolbar_textview_position:
                // Tapping the position label renames the loaded entry, copying chapterPosition
                // into the object pendingPosition refers to.
                if (chapterCreated) {
                    dialogType = currentTab == 0 ? TYPE_EDIT_CHAPTER_NAME : TYPE_EDIT_OUTLINE_NAME;
                    pendingPosition.childIndex = chapterPosition.childIndex;
                    pendingPosition.groupIndex = chapterPosition.groupIndex;
                    showEditDialog();
                } else {
                    Toast.makeText(this, "请创建章节！", Toast.LENGTH_SHORT).show();
                }
                break;

            // The size changes by 1 sp per press and is saved; decreasing stops at 1.
            case R.id.toolbutton_increase_font_size:
                textSize++;
                editText.setTextSize(textSize);
                editText.invalidate();
                saveTextSize(textSize);
                break;

            case R.id.toolbutton_narrow_font_size:
                if (textSize > 1) textSize--;
                editText.setTextSize(textSize);
                editText.invalidate();
                saveTextSize(textSize);
                break;

            case R.id.toolbutton_typeset:
                // Two passes on purpose: as traced at formatText, the first leaves a stray indent
                // where a blank line was and the second removes it.
                formatText();
                formatText();
                break;

            case R.id.toolbutton_keyboard:
                hideKeyboard();
                rootView.invalidate();
                break;

            // The three panel buttons work alike. When any panel is open, they close it. Otherwise
            // they request their own panel and, with the keyboard up, hide it and let the layout
            // listener expand the panel; with it down, they expand it directly.
            case R.id.toolbutton_background_color:
                if (bottomPanelState != INPUT_PANEL) {
                    bottomPanelState = INPUT_PANEL;
                    toggleBottomPanel(false);
                } else {
                    bottomPanelState = BG_COLOR_PANEL;
                    if (keyboardShown){
                        hideKeyboard();
                    } else {
                        toggleBottomPanel(true);
                    }
                }
                break;

            case R.id.toolbutton_text_color:
                if (bottomPanelState != INPUT_PANEL) {
                    bottomPanelState = INPUT_PANEL;
                    toggleBottomPanel(false);
                } else {
                    bottomPanelState = COLOR_PANEL;
                    if (keyboardShown){
                        hideKeyboard();
                    } else {
                        toggleBottomPanel(true);
                    }
                }
                break;

            case R.id.toolbutton_chapter_share:
                Activity_all_main.shareText(Activity_codeword.this, editText.getText().toString());
                break;

            case R.id.toolbutton_more:
                if (bottomPanelState != INPUT_PANEL) {
                    bottomPanelState = INPUT_PANEL;
                    toggleBottomPanel(false);
                } else {
                    bottomPanelState = FUNCTION_PANEL;
                    if (keyboardShown){
                        hideKeyboard();
                    } else {
                        toggleBottomPanel(true);
                    }
                }
                break;

            case R.id.text_munber:
                showWordCount();
                break;

            // Undo and redo act only within the loaded entry, since updatePosition clears the
            // history.
            case R.id.toolbutton_undo:
                undoManager.undo();
                break;

            case R.id.toolbutton_redo:
                undoManager.redo();
                break;

            case R.id.toolbutton_save:
                saveContent();
                break;

            case R.id.toolbutton_copyAll:
                copyText(Activity_codeword.this, editText.getText().toString());
                Toast toast =  Toast.makeText(Activity_codeword.this,
                        "已将所有内容复制到剪辑版", Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.toolbutton_save_png:
                saveAsPng();
                break;

            case R.id.toolbutton_top_chapter:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;

            case R.id.toolbutton_savetotxt:
                saveAsTxt();
                break;

            default:
                break;
        }
    }

    /**
     * The custom-color and transparent buttons are handled first; any other caller is a swatch
     * whose color is read from its image tint. Each choice is saved and applied to the background
     * or the text, as backgroundColorMode says.
     */
    public void toolbutton_color_onclick(View view) {
        if (view.getId() == R.id.toolbutton_more_selfcolor || view.getId() == R.id.toolbutton_more_tmcolor ) {
            if (view.getId() == R.id.toolbutton_more_tmcolor) {
                if(backgroundColorMode){
                    // A transparent background stores backgurand_edit_btm, which
                    // applyBackgroundColor turns into a transparent editor over the scroll view.
                    // Transparent text stores 0, a fully transparent ARGB value.
                    saveBackgroundColor(getResources().getColor(R.color.backgurand_edit_btm));
                    applyBackgroundColor(getResources().getColor(R.color.backgurand_edit_btm));
                } else {
                    saveTextColor(0);
                    applyTextColor(0);
                }
            } else {
                android.support.v7.app.AlertDialog.Builder selfPicker = new android.support.v7.app.AlertDialog.Builder(this);
                View colorPickerLayout = LayoutInflater.from(this).inflate(R.layout.dialog_colorpicker, null);
                selfPicker.setView(colorPickerLayout);
                selfPicker.setTitle("选择颜色");
                final ColorPickerView colorPickerView = colorPickerLayout.findViewById(R.id.dialog_colorpicker_set);
                final ImageView imageView = colorPickerLayout.findViewById(R.id.dialog_colorpicker_see);

                // The preview view's background holds the picked color, and OK reads it back from
                // there as a ColorDrawable.
                colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        imageView.setBackgroundColor(color);
                    }
                });
                selfPicker.setNegativeButton("取消", null);

                selfPicker.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int editTextColor = ((ColorDrawable) imageView.getBackground()).getColor();
                        if(backgroundColorMode){
                            saveBackgroundColor(editTextColor);
                            applyBackgroundColor(editTextColor);
                        } else {
                            saveTextColor(editTextColor);
                            applyTextColor(editTextColor);
                        }
                    }
                });
                selfPicker.show();
            }
            return;
        }

        colorButton = (ImageButton) view;
        int editTextColor = colorButton.getImageTintList().getDefaultColor();

        if (backgroundColorMode) {
            saveBackgroundColor(editTextColor);
            applyBackgroundColor(editTextColor);
        } else {
            saveTextColor(editTextColor);
            applyTextColor(editTextColor);
        }
    }
}
