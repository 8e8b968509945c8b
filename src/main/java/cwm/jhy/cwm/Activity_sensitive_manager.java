/*
 * Lets the user view, add, delete and import the sensitive words held by SensitiveWordStore, with
 * the toolbar and background styled from saved theme preferences. onCreate applies the theme,
 * builds the list through refreshWords and then wires the list listeners, which need the ListView
 * and adapter that refreshWords creates. A long press toggles an edit mode in which taps check
 * rows and a button bar for bulk deletion is shown; the delete dialog removes every checked word
 * from the store and rebuilds the list. Importing goes through a system file picker under request
 * code 102 and, for a .txt file, hands the path to the store while a progress dialog is shown.
 */
package cwm.jhy.cwm;

import app.book.StoragePaths;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.booklist.SensitiveWordAdapter;
import sensitive.SensitiveWordStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_sensitive_manager extends AppCompatActivity {
    /**
     * Rows shown in the list; replaced by a fresh list on every refreshWords call, and its checked
     * flags decide what the delete dialog removes.
     */
    private List<SensitiveWordAdapter.WordItem> wordList;
    private ListView listView;
    private SensitiveWordAdapter wordAdapter;

    private EditText inputEditText;
    /**
     * Bar holding the delete and cancel buttons; shown on entering edit mode by long press and
     * hidden again on leaving it.
     */
    private View buttonLayout;

    /**
     * Posts the toast to the UI thread so the import callbacks can call it from any thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Activity_sensitive_manager.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applyTheme()
    {
        /**获取主题色*/
        SharedPreferences theme =getSharedPreferences("ThemeColor",MODE_PRIVATE);
        // Falls back to the pink primary color when no theme color has been saved.
        int themeColor = theme.getInt("ThemeColor",getResources().getColor(R.color.colorPrimary_pink));
        Toolbar toolbar = findViewById(R.id.sensitive_toolbar);
        toolbar.setBackgroundColor(themeColor);

        View mainLayout = findViewById(R.id.sensitive_manager_rootlayout);
        // In skin mode the toolbar gets a fixed color resource and the root layout a background
        // picked by the BackgroundBitmap preference.
        if(theme.getBoolean("IsSkin",false))
        {
            toolbar.setBackgroundResource(R.color.backgurand_btm);
            switch (theme.getInt("BackgroundBitmap",1))
            {
                case 1:
                    mainLayout.setBackgroundResource(R.drawable.background_skin1);
                    break;
                case 2:
                    mainLayout.setBackgroundResource(R.drawable.background_skin2);
                    break;
                // Any value other than 1 or 2 loads background.png from the app directory;
                // createFromPath yields null when the file is missing or cannot be decoded, and
                // the first built-in skin is used instead.
                default:
                    String path = StoragePaths.cwmDir()+"background.png";
                    Drawable drawable = Drawable.createFromPath(new File(path).toString());
                    if (drawable!=null)
                        mainLayout.setBackground(drawable);
                    else mainLayout.setBackgroundResource(R.drawable.background_skin1);
                    break;

            }
        }
        else{
            toolbar.setBackgroundColor(themeColor);
        }
    }

    private void showImportDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("导入敏感词");
        dialog.setMessage("【请选择一个txt文件，且内容格式如下】：\n敏感词\n敏感词\n【或】\n敏感词 敏感词\n");
        dialog.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Asks any installed picker for an openable plain-text document; the result
                // arrives in onActivityResult under the same request code 102.
                Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                getContent.setType("text/plain");
                getContent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(getContent,102);
                } catch (ActivityNotFoundException e) {
                    e.fillInStackTrace();
                    Toast.makeText(Activity_sensitive_manager.this
                            ,"请安装文件选择器!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    private void setListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps only change a row's check state while in edit mode; otherwise they do
                // nothing.
                if(wordAdapter.isEditable()){
                    wordAdapter.setChecked(position,!wordAdapter.isChecked(position));
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each long press flips edit mode; entering it also checks the pressed row so it
                // is ready for deletion.
                wordAdapter.setEditable(!wordAdapter.isEditable());
                if(wordAdapter.isEditable()){
                    buttonLayout.setVisibility(View.VISIBLE);
                    wordAdapter.setChecked(position,true);
                }else{
                    buttonLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    private void showDeleteDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage("您要删除这个些敏感词吗？");

        dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Turns false if any single removal fails, but the loop still tries every other
                // checked word.
                boolean allCompleted = true;
                for (int k=0;k<wordList.size();k++){
                    if(wordList.get(k).checked){
                        if(!SensitiveWordStore.removeWord(wordList.get(k).text)){
                            allCompleted = false;
                        }
                    }
                }
                if(allCompleted)
                    Toast.makeText(Activity_sensitive_manager.this,"删除完成！",Toast.LENGTH_SHORT).show();
                else Toast.makeText(Activity_sensitive_manager.this,"有部分敏感词删除失败！",Toast.LENGTH_SHORT).show();
                // Rebuilding the list creates a non-editable adapter, so edit mode ends here along
                // with the hidden button bar.
                refreshWords();
                buttonLayout.setVisibility(View.GONE);
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    public void refreshWords() {
        List<String> words = SensitiveWordStore.getWords();
        // When the store returns null, the current list and adapter are left as they are.
        if (words != null) {
            wordList = new ArrayList<>();

            for (int i = 0; i < words.size(); i++) {
                SensitiveWordAdapter.WordItem item = new SensitiveWordAdapter.WordItem();
                item.text = words.get(i);
                item.checked = false;
                wordList.add(item);
            }
            listView = findViewById(R.id.sensitive_manager_listview);
            // A new adapter is made each time with editable set to false, and every new item
            // starts unchecked.
            wordAdapter = new SensitiveWordAdapter(Activity_sensitive_manager.this, wordList, false);
            listView.setAdapter(wordAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode
            , int resultCode, Intent data) {
        // A cancelled pick returns no intent, so nothing is done.
        if(data==null)
            return;
        final String path;
        switch (requestCode) {
            case 102:
                Uri dataUri = data.getData();
                path = dataUri.getPath();
                showToast(path);
                String endName;
                String relPath;
                // A picker path such as /document/primary:Download/words.txt becomes the root
                // storage directory followed by Download/words.txt; other paths are used
                // unchanged.
                if(path.contains("/document/primary:"))
                {
                    relPath = path.replaceAll("/document/primary:",
                            StoragePaths.rootDir());
                }
                else relPath = path;
                // The extension is taken from the last dot and lowercased, so words.TXT gives
                // .txt; a path with no dot is assumed to be a text file and gets .txt appended.
                if(relPath.contains(".")) {
                    endName = relPath.substring(relPath.lastIndexOf('.')).toLowerCase();
                }
                else { endName = ".txt";relPath+=".txt"; }

                final File file = new File(relPath);
                // Only an existing file whose extension is .txt is imported; anything else shows
                // the hint to pick another file or another picker.
                if(endName.compareTo(".txt")==0&&file.exists()) {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle("导入");
                    progressDialog.setMessage("正在导入从TXT中导入敏感词，请稍后...");
                    // Not cancelable, so the user cannot leave the dialog until the import reports
                    // finish or error.
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    SensitiveWordStore.importFile(this,relPath,new SensitiveWordStore.WordImportListener() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismiss();
                            // The list is rebuilt on the UI thread and scrolled to its last row
                            // once the import finishes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("导入完成");
                                    refreshWords();
                                    listView.setSelection(wordAdapter.getCount() - 1);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int finished, int total) {
                            // The max is reset on each report, so progress is shown against the
                            // store's own total rather than the initial 100.
                            progressDialog.setMax(total);
                            progressDialog.setProgress(finished);
                        }

                        @Override
                        public void onError() {
                            progressDialog.dismiss();
                            showToast("导入失败");
                        }
                    });
                }
                else
                Toast.makeText(this,"请选择合适的TXT文件，或换一个文件选择器",
                            Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_sensitive_manager);
        inputEditText = findViewById(R.id.sensitive_manager_editText);
        buttonLayout = findViewById(R.id.sensitive_button_layout);

        // The order matters: setListeners uses the ListView and adapter that refreshWords assigns.
        applyTheme();
        refreshWords();
        setListeners();
    }

    public void sensitive_onclick(View view)
    {
        switch (view.getId()) {
            case R.id.sensitive_manager_add_button:
                // Every space is removed, not just the ends, so "a b" is stored as "ab"; input
                // made only of spaces counts as empty.
                String word = inputEditText.getText().toString().replaceAll(" ","");
                if(word.length()!=0){
                    // Duplicates are rejected before adding, with a message distinct from a failed
                    // add.
                    if(!SensitiveWordStore.containsWord(word)) {
                        if (SensitiveWordStore.addWord(word)) {
                            refreshWords();
                            inputEditText.setText("");
                            // Scrolls to the last row of the rebuilt list after a successful add.
                            listView.setSelection(wordList.size() - 1);
                            Toast.makeText(Activity_sensitive_manager.this, "添加成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Activity_sensitive_manager.this, "添加失败！", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(Activity_sensitive_manager.this,"该敏感词已经存在了",Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(Activity_sensitive_manager.this,"请输入您要添加的敏感词",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sensitive_manager_delete:
                showDeleteDialog();
                break;
            case R.id.sensitive_manager_cancel:
                // Leaves edit mode and hides the button bar without deleting anything.
                wordAdapter.setEditable(false);
                buttonLayout.setVisibility(View.GONE);
                break;
            case R.id.sensitive_back:
                finish();
                break;
            case R.id.sensitive_txtin:
                showImportDialog();
                break;
        }
    }
}
