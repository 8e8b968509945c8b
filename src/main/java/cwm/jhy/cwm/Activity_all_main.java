/*
 * Main screen of the writing app: a three-page ViewPager (bookshelf, settings, user page) kept in
 * step with a bottom navigation bar. loadBooks reads every book through NovelDbManager on a worker
 * thread and publishes BookItem rows into the static bookList on the UI thread. A tap or long
 * press records the row in selectedIndex, and the bottom-menu actions, editor launches and cover
 * crop all act on that index. Results come back through onActivityResult by request code (10, 20,
 * 30, 50, 60), and any other code goes to the Tencent SDK. Theme, skin, exit and login settings
 * live in SharedPreferences files that applyTheme, onCheckedChanged and updateLoginState read and
 * write.
 */
package cwm.jhy.cwm;

import ColorPicker.ColorPickerView;

import app.book.Chapter;
import app.book.NovelDbManager;
import app.book.NovelStore;
import app.book.StoragePaths;
import app.book.SubsectionStore;
import app.booklist.BookItem;
import app.booklist.BookListAdapter;
import record.RecordDatabase;
import sensitive.SensitiveWordStore;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the check-change callback so that the exit-prompt Switch and the skin Switch on the
 * settings page both report to onCheckedChanged, which tells them apart by view id.
 */
public class Activity_all_main extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created once in onCreate, before setupViewPager needs it to restore a saved session;
     * loginQQ, the logout button, onDestroy and saveLoginToken all use this instance.
     */
    public static Tencent tencent;//qqAPI
    /**
     * Replaced on each loginQQ call; the default branch of onActivityResult hands this same
     * listener to Tencent.onActivityResultData so the login result reaches it.
     */
    public static IUiListener loginListener;
    /**
     * These login fields are filled from the "Login" preferences in onCreate, with "" when a key
     * is missing; setupViewPager restores the session only when userId, accessToken and expiresIn
     * are all non-empty.
     */
    public static String userName;
    public static String userId;
    public static String userImagePath;
    public static String accessToken;
    public static String expiresIn;
    /**
     * Row order here matches the ListView positions, so selectedIndex and the list click position
     * index straight into it; it is replaced as a whole on the UI thread at the end of each
     * loadBooks.
     */
    public static List<BookItem> bookList = new ArrayList<>();

    private View rootLayout;//跟布局
    /**
     * A new Dialog is built by each showBottomMenu call, and the menu click handlers cancel
     * whichever one was last shown.
     */
    private Dialog bottomDialog;//底部菜单
    /**
     * Set by applyTheme from preferences and read by updateThemeColorIcon to tint the colour
     * swatch.
     */
    private int themeColor;//当前主题色
    /**
     * One shared instance, created in onCreate and reconfigured by each export and by the old-book
     * import before it is shown.
     */
    private ProgressDialog progressDialog;//通用进度条
    private View emptyTipView;//列表为空提示
    /**
     * The stores opened by the last loadBooks worker; the next loadBooks closes them before it
     * opens a fresh set.
     */
    public List<NovelStore> books;//数据源

    //控件
    private BookListAdapter bookAdapter = null;//书架适配器
    private BottomNavigationView bottomNavigation;//底部导航栏
    private ViewPager viewPager;//ViewPager
    private ListView bookListView;//书架列表
    private SwipeRefreshLayout refreshLayout;//书架下拉对象
    private Toolbar toolbar = null;//顶端控件

    /**
     * Written by both the tap and long-press listeners; the bottom menu, the rename and delete
     * dialogs and the cover-crop result (request 60) all read it later.
     */
    private int selectedIndex = 0;//选中（长按）的项目

    /**
     * Milliseconds of the last back press that showed the "press again" toast; starting at 0 makes
     * the first press always count as a first press.
     */
    private long lastBackPressTime = 0;//上一次按下返回键时间



    /*控件功能实现方法*/

    //底部Menu处理
    public void allmain_BottonMenu_onclick(View view) {
        // The menu is closed before acting, so actions that open their own dialog or activity
        // never sit on top of it.
        bottomDialog.cancel();
        switch (view.getId()) {
            case R.id.allmain_booklist_bottommenu_button_Rename://重命名
                showRenameDialog();
                break;
            case R.id.allmain_booklist_bottommenu_button_Delete://删除书籍（性命）
                showDeleteDialog();
                break;
            case R.id.allmain_booklist_bottommenu_button_Reimge://换封面
                // Request code 20: onActivityResult sends the picked image to the crop screen,
                // whose result (60) becomes the new cover of the selected book.
                Intent pictureIntent = new Intent(Intent.ACTION_PICK).setType("image/*");
                startActivityForResult(pictureIntent, 20);
                break;
            case R.id.allmain_booklist_bottommenu_button_newSubsection://新建小节
                // The mode goes into the editor Intent as "isNew": 1, 2 and 3 come from these menu
                // items, and a plain tap on a row passes 0.
                openBookEditor(selectedIndex, 1);
                break;
            case R.id.allmain_booklist_bottommenu_button_newChapter://新建章节
                openBookEditor(selectedIndex, 2);
                break;
            case R.id.allmain_booklist_bottommenu_button_newoutline://新建本书大纲
                openBookEditor(selectedIndex, 3);
                break;
            case R.id.allmain_booklist_bottommenu_button_makebooktxt://生成章节txt
                exportChaptersToTxt(selectedIndex);
                break;
            case R.id.allmain_booklist_bottommenu_button_makebooktxt_one://生成单个txt
                exportBookToSingleTxt(selectedIndex);
                break;
        }
    }
    /**
     * Prefills the current title with the cursor at its end; the positive button is wired after
     * show() because getButton returns null before the dialog is shown, and overriding its
     * listener keeps the dialog open when the input is rejected.
     */
    private void showRenameDialog(){
        final EditText nameEdit=new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setText(bookList.get(selectedIndex).title);
        nameEdit.setSelection(nameEdit.getText().length());

        LinearLayout container=new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p = getResources().getDimensionPixelOffset(R.dimen.editDialog_LeftAndRight_Margin);
        container.setPadding(p,0,p,0);
        container.addView(nameEdit);

        // Not cancelable, so only the two buttons can close it.
        AlertDialog renameDialog=new AlertDialog.Builder(this)
                .setTitle("书籍重命名").setCancelable(false).setView(container)
                .setPositiveButton("确定",null).setNegativeButton("取消",null)
                .create();
        renameDialog.show();

        Button btnPositive = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means an input of only spaces counts as empty: "  " becomes "" and gets
                // the empty-name toast instead of a rename.
                String name=nameEdit.getText().toString().trim();
                if(name.length()!=0){
                    renameBook(selectedIndex,name);
                    renameDialog.dismiss();
                }else{
                    showToast("书名不能为空");
                }
            }
        });
        Button btnNegative = renameDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }
    private void showDeleteDialog(){
        new AlertDialog.Builder(this)
                .setMessage("这是您的心血，您忍心放弃吗？")
                .setPositiveButton("任性删除",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The book file lives at StoragePaths.bookDir() plus the item's extra,
                        // which loadBooks filled from the store's file name.
                        File f = new File(StoragePaths.bookDir() + bookList.get(selectedIndex).extra);
                        if (f.delete()) {
                            // After a successful delete the row is dropped at once, and loadBooks
                            // then rebuilds the whole shelf from the files on disk.
                            bookList.remove(selectedIndex);
                            bookListView.deferNotifyDataSetChanged();
                            refreshLayout.setRefreshing(true);
                            loadBooks();
                        } else {
                            Toast.makeText(Activity_all_main.this, "删除失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("我再想想",null).show();
    }

    //其他按钮处理
    public void allmain_toolbar_button_onclick(View view) {
        switch (view.getId()) {
            case R.id.allmain_toolbutton_new://新建书籍
                Intent intent = new Intent();//创建Intent对象
                intent.putExtra("taype", "newbook");//用于区分模式
                intent.setClass(this, Activity_newnovel.class);//从Activity_all_main跳转到Activity_newnovel中
                // Request code 10: onActivityResult reloads the shelf when the new-book screen
                // returns, whatever its result.
                startActivityForResult(intent, 10);//打开新建书籍页面
                break;
            case R.id.allmain_toolbar_userimage://头像点击
                // Selecting the nav item fires the navigation listener, which moves the pager to
                // page 2.
                bottomNavigation.setSelectedItemId(R.id.menu_allmain_navigation_me);
                break;
        }
    }
    public void allmain_More_Botton_onclick(View view) {
        switch (view.getId()) {
            case R.id.allmain_more_button_sensitivewords_manager://打开敏感词管理器
                Intent intent = new Intent();
                intent.setClass(this, Activity_sensitive_manager.class);
                startActivity(intent);
                break;
            case R.id.allmain_more_button_findoldbook://检测并导入老版本书籍
                // Passing false makes checkOldBooks ignore the "don't show again" flag and report
                // by toast when nothing is found.
                checkOldBooks(false);
                break;
            case R.id.allmain_more_button_theme_color:
                showBottomMenu(R.layout.theme_change_dialog_layout);
                break;
            case R.id.allmain_more_button_theme_background:
                showBottomMenu(R.layout.theme_background_change_dialog_layout);
                break;
        }
    }
    public void allmain_ThemeBackGroundChangeDialog_menu_onclick(View view) {
        Switch skinSwitch = findViewById(R.id.allmain_more_button_skin);
        switch (view.getId()) {
            case R.id.theme_backgroundchange_dialog_skin1://皮肤1
                // Saves skin on with built-in image 1. If the switch is already on, setChecked
                // would not fire, so the theme is applied directly; otherwise turning the switch
                // on fires onCheckedChanged, which applies it.
                saveSkinSetting(true, 1, true);
                if (skinSwitch.isChecked()) {
                    applyTheme(false);
                } else {
                    skinSwitch.setChecked(true);
                }
                break;
            case R.id.theme_backgroundchange_dialog_skin2://皮肤2
                saveSkinSetting(true, 2, true);
                if (skinSwitch.isChecked()) {
                    applyTheme(false);
                } else {
                    skinSwitch.setChecked(true);
                }
                break;
            case R.id.theme_backgroundchange_dialog_self://自定义皮肤
                Intent backgroundIntent = new Intent(Intent.ACTION_PICK).setType("image/*");
                // Request code 50: the picked image is saved as the custom background and selected
                // as skin choice 3.
                startActivityForResult(backgroundIntent, 50);
                break;
        }
        bottomDialog.cancel();
    }
    public void allmain_ThemeChangeDialog_menu_onclick(View view) {
        // The custom-colour entry opens a picker dialog; every other entry is a TextView whose
        // text colour is the preset theme colour.
        if (view.getId() == R.id.theme_change_dialog_selfcolor) {
            final AlertDialog.Builder selfColorDialog = new AlertDialog.Builder(Activity_all_main.this);
            View colorPickerLayout = LayoutInflater.from(Activity_all_main.this).inflate(R.layout.dialog_colorpicker,null);
            selfColorDialog.setView(colorPickerLayout);
            selfColorDialog.setTitle("选择颜色");
            final ColorPickerView colorPicker=colorPickerLayout.findViewById(R.id.dialog_colorpicker_set);
            final ImageView seeView= colorPickerLayout.findViewById(R.id.dialog_colorpicker_see);
            selfColorDialog.setNegativeButton("取消",null);
            selfColorDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen colour is whatever the preview view last showed. The picker
                    // updates it through onColorChanged.
                    ColorDrawable bg = (ColorDrawable) seeView.getBackground();
                    int color=bg.getColor();
                    saveThemeColor(color);
                }
            });
            // Each move of the picker repaints the preview, so the preview's background is the
            // only place the chosen colour is kept until OK is pressed.
            colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    seeView.setBackgroundColor(color);
                }
            });
            selfColorDialog.show();
            bottomDialog.cancel();
        } else {
            // The cancel entry only closes the menu; any other entry's text colour is saved and
            // applied through saveThemeColor.
            if (view.getId() != R.id.theme_changedialog_cancel) {
                //修改主题颜色
                TextView colorText = (TextView) view;
                saveThemeColor(colorText.getCurrentTextColor());
            }
            bottomDialog.cancel();
        }
    }
    public void  allmain_Me_Botton_onclick(View view){
        switch (view.getId()) {
            case R.id.allmain_me_About://关于点击
                //转向关于界面
                Intent aboutIntent = new Intent();
                aboutIntent.setClass(Activity_all_main.this, Activity_about_app.class);
                startActivity(aboutIntent);
                break;
            case R.id.allmain_me_Share://分享
                shareText(this,getResources().getText(R.string.appurl).toString());
                break;
            case R.id.allmain_me_Safe://加密
                // When the lock is on ("isOpen" in "safelock"), this opens its settings; otherwise
                // it opens the lock screen.
                SharedPreferences pref = getSharedPreferences("safelock", MODE_PRIVATE);
                Intent safeIntent = new Intent();
                if (pref.getBoolean("isOpen", false)) {
                    safeIntent.setClass(this, Activity_lock_setting.class);
                    startActivity(safeIntent);
                } else {
                    safeIntent.setClass(this, Activity_lock.class);
                    startActivity(safeIntent);
                }
                break;
            case R.id.allmain_me_record://码字记录
                Intent recordIntent = new Intent();
                recordIntent.setClass(this, Activity_record.class);
                startActivity(recordIntent);
                break;
            case R.id.allmain_me_login:
                loginQQ();
                break;
            case R.id.allmain_me_loginout:
                tencent.logout(this);
                // The page is reset with save=true, which writes the current static values to
                // "Login"; the clear below then wipes that file. The static fields themselves keep
                // their values.
                updateLoginState(getWindow().getDecorView(), false, userName, userImagePath, true);
                // 获取SharedPreferences对象
                SharedPreferences.Editor pref2 = getSharedPreferences("Login", MODE_PRIVATE).edit();
                pref2.clear();
                pref2.apply();
                pref2.commit();
                showToast("已退出登录");
                break;
            case R.id.allmain_me_reward://捐赠
                showRewardDialog();
                break;
        }
    }
    /**
     * The first button goes to openAlipay; the second saves the bundled QR image through
     * saveQrToGallery, shows a thank-you toast and then calls launchWeChat.
     */
    private void showRewardDialog(){
        AlertDialog.Builder reward=new AlertDialog.Builder(this)
                .setTitle("感谢打赏")
                .setMessage(getResources().getString(R.string.reward))
                .setPositiveButton("支付宝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAlipay(Activity_all_main.this);
                    }
                })
                .setNegativeButton("微信", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveQrToGallery(Activity_all_main.this,
                                BitmapFactory.decodeResource(getResources(), R.drawable.mm_auther));
                        Toast.makeText(Activity_all_main.this,"已保存支付二维码到图库！谢谢打赏！",Toast.LENGTH_SHORT).show();
                        launchWeChat(Activity_all_main.this);
                    }
                });
        reward.show();
    }
    /**
     * Starts an ACTION_VIEW on the fixed custom-scheme URI; if no installed app can handle it,
     * startActivity throws, and the catch shows the install prompt instead.
     */
    public static void openAlipay(Context context) {
        try {
            String alipayqr = "alipayqr://platformapi/startapp?saId=10000007&qrcode=HTTPS://QR.ALIPAY.COM/YOUR_ALIPAY_QR_CODE";
            Uri uri = Uri.parse(alipayqr);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(context, "请安装支付宝！万分感谢！", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Writes the bitmap as JPEG at quality 60 into the app directory, then broadcasts a media-scan
     * request so the gallery lists the file. Returns compress's result, or false on an
     * IOException.
     */
    public static boolean saveQrToGallery(Context context,Bitmap bitmap) {
        String imageDir=StoragePaths.cwmDir();
        File file = new File(imageDir);
        if (!file.exists()) {
            // mkdir creates only the last path level, so the parent of the app directory must
            // already exist; onCreate makes this directory with mkdirs.
            file.mkdir();
        }
        file = new File(file, "Author_Weixin.png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            boolean success= bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return success;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    public static void launchWeChat(Context context) {
        try {
            // getLaunchIntentForPackage gives null when the package has no launch entry. In that
            // case no extra is added, and the start attempt below falls into the catch and shows
            // the install prompt.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            if(intent != null){
                intent.putExtra("LauncherUI" + ".From.Scaner.Shortcut", true);
            }

            context.startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(context, "请安装微信！万分感谢！", Toast.LENGTH_SHORT).show();
        }
    }

    //分享文本
    public static void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the send Intent in a chooser asks the user to pick a target app every time
        // instead of using a remembered default.
        context.startActivity(Intent.createChooser(intent, "分享到："));
    }



    /*方法*/

    //保存头像到内存
    private String saveBitmapToFile(Bitmap bitmap, String path, String fileName) {
        String url = "";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            url = file.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return url;
    }

    //更新书籍封面
    private void updateBookCover(int bookToChange, Bitmap newCover) {
        // A null bitmap (for example a cancelled crop) changes nothing; otherwise the store
        // reports whether the image was saved, and the shelf reloads either way to show the stored
        // state.
        if (newCover != null) {
            if (bookList.get(bookToChange).source.setBookImage(newCover)) {
                Toast.makeText(Activity_all_main.this, "修改成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Activity_all_main.this, "修改失败！", Toast.LENGTH_SHORT).show();
            }
            refreshLayout.setRefreshing(true);
            loadBooks();
        }
    }

    //更改书名
    private void renameBook(int bookTorename, String newname) {
        // The rename dialog already rejects empty names; this check also guards any other caller.
        if (newname.length() != 0) {
            if (bookList.get(bookTorename).source.setBookName(newname)) {
                Toast.makeText(Activity_all_main.this, "修改成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Activity_all_main.this, "修改失败！", Toast.LENGTH_SHORT).show();
            }
            refreshLayout.setRefreshing(true);
            loadBooks();
        }
    }



    //打开书章管理界面
    private void openBookEditor(int bookIndex, int mode) {
        //先创建个意图
        Intent intent = new Intent();
        //处理一下文件
        bookList.get(bookIndex).source.setDatabase(null);
        // The store's database handle and loaded chapter and section lists are dropped before it
        // travels as the "BookFileName" extra, so only the store's remaining fields are sent to
        // the editor.
        bookList.get(bookIndex).source.setChapters(null);
        bookList.get(bookIndex).source.setSections(null);
        intent.putExtra("BookFileName", bookList.get(bookIndex).source);//把目标文件封装捏~
        intent.putExtra("isNew", mode);//是否为新建出来的章节
        //启动活动
        intent.setClass(this, Activity_codeword.class);
        // Request code 30: on return, refreshBookInfo updates time, progress and word count in
        // place instead of reloading the shelf.
        startActivityForResult(intent,30);
    }

    //把每个小节输出为单独的txt
    private void exportChaptersToTxt(final int bookIndex) {
        progressDialog.setCancelable(false);
        progressDialog.setTitle("请稍后");
        progressDialog.setMessage("正在生成所有章节为TXT...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.onStart();
        progressDialog.show();

        // The file writing runs off the UI thread; messages go through showToast because a toast
        // cannot be made directly from this thread.
        new Thread() {
            @Override
            public void run() {
                NovelStore novel = bookList.get(bookIndex).source;
                if (novel == null) {
                    showToast("访问书籍数据出现未知错误，输出失败！");
                    progressDialog.dismiss();
                } else {
                    List<SubsectionStore> volumes = novel.getSections();
                    boolean hasError = false;
                    for (int i = 0; i < volumes.size(); i++) {
                        //每卷一个目录，第0卷不带卷号
                        String dir;
                        if (i != 0) {
                            dir = StoragePaths.cwmDir() + bookList.get(bookIndex).title + "/第" + i + "卷 "
                                    + volumes.get(i).getChapterName() + "/";
                        } else {
                            dir = StoragePaths.cwmDir() + bookList.get(bookIndex).title + "/" + volumes.get(i).getChapterName() + "/";
                        }
                        new File(dir).mkdirs();
                        List<Chapter> subsections = volumes.get(i).getSubsections();
                        // The progress bar is reset for each volume, so it shows the chapters done
                        // in the current volume only.
                        progressDialog.setMax(subsections.size());
                        progressDialog.setProgress(0);
                        for (int j = 0; j < subsections.size(); j++) {
                            File file = new File(dir,
                                    "第" + (j + 1) + "章 " + subsections.get(j).getChapterName() + ".txt");
                            FileWriter writer = null;
                            try {
                                file.createNewFile();
                                writer = new FileWriter(file, false);
                                writer.write(subsections.get(j).getValue());
                                writer.flush();
                                writer.close();
                            } catch (IOException e) {
                                // A failed chapter is recorded and skipped; the loop carries on
                                // with the rest, and the final toast reports partial output.
                                hasError = true;
                                e.printStackTrace();
                                try {
                                    if (writer != null) writer.close();
                                } catch (IOException ignored) {
                                }
                            }
                            progressDialog.setProgress(j + 1);
                        }
                    }
                    if (hasError) {
                        showToast("输出途中出现异常，可能导致部分章节未能正常输出！");
                    } else {
                        showToast("输出成功！已输出至：" + StoragePaths.cwmDir() + bookList.get(bookIndex).title);
                    }
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    //把整本书输出为一个txt
    private void exportBookToSingleTxt(final int bookIndex) {
        progressDialog.setCancelable(false);
        progressDialog.setTitle("请稍后");
        progressDialog.setMessage("正在生成本书为单个TXT...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.onStart();
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                NovelStore novel = bookList.get(bookIndex).source;
                if (novel == null) {
                    showToast("访问书籍数据出现未知错误，输出失败！");
                    progressDialog.dismiss();
                } else {
                    String path = StoragePaths.cwmDir() + bookList.get(bookIndex).title + ".txt";
                    File file = new File(path);
                    boolean hasError;
                    FileWriter writer = null;
                    try {
                        file.createNewFile();
                        // Opening with append=false overwrites any earlier export of the same
                        // title.
                        writer = new FileWriter(file, false);
                        writer.write("《" + bookList.get(bookIndex).title + "》\n\n");
                        writer.flush();
                        List<SubsectionStore> volumes = novel.getSections();
                        for (int i = 0; i < volumes.size(); i++) {
                            if (i != 0) {
                                writer.write("第" + i + "卷 " + volumes.get(i).getChapterName() + "\n\n");
                            } else {
                                writer.write(volumes.get(i).getChapterName() + "\n\n");
                            }
                            writer.flush();
                            List<Chapter> subsections = volumes.get(i).getSubsections();
                            progressDialog.setMax(subsections.size());
                            progressDialog.setProgress(0);
                            for (int j = 0; j < subsections.size(); j++) {
                                if (i != 0) {
                                    writer.write("第" + i + "卷 第" + (j + 1) + "章 "
                                            + subsections.get(j).getChapterName() + "\n\n");
                                } else {
                                    writer.write(subsections.get(j).getChapterName() + "\n\n");
                                }
                                writer.write(subsections.get(j).getValue() + "\n\n");
                                writer.flush();
                                progressDialog.setProgress(j);
                            }
                        }
                        writer.close();
                        hasError = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        hasError = true;
                        try {
                            if (writer != null) writer.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (hasError) {
                        showToast("输出途中出现异常，可能导致部分章节未能正常输出！");
                    } else {
                        showToast("输出成功！已输出至：" + path);
                    }
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    //读取主题
    private void applyTheme(boolean fromdialog) {
        SharedPreferences theme = getSharedPreferences("ThemeColor", MODE_PRIVATE);
        //设定主题色
        themeColor = theme.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
        boolean isSkin = theme.getBoolean("IsSkin", false);
        //设定主题
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        int[] colors;

        if (isSkin) {
            toolbar.setBackgroundResource(R.color.backgurand_btm);
            bottomNavigation.setBackgroundResource(R.color.backgurand_btm);
            // Choices 1 and 2 are the built-in skins; any other value, such as the 3 saved after a
            // custom pick, loads StoragePaths.cwmDir()/background.png and falls back to skin 1 if
            // that file cannot be decoded.
            int backgroundBitmapChoice = theme.getInt("BackgroundBitmap", 1);
            switch (backgroundBitmapChoice) {
                case 1:
                    rootLayout.setBackgroundResource(R.drawable.background_skin1);
                    break;
                case 2:
                    rootLayout.setBackgroundResource(R.drawable.background_skin2);
                    break;
                default: //自定义
                    File backgroundImage = new File(StoragePaths.cwmDir() + "background.png");
                    Drawable bg = Drawable.createFromPath(backgroundImage.toString());
                    if (bg != null) {
                        rootLayout.setBackground(bg);
                    } else {
                        rootLayout.setBackgroundResource(R.drawable.background_skin1);
                    }
                    break;
            }
            colors = new int[]{getResources().getColor(android.R.color.white), themeColor, themeColor};
        } else {
            toolbar.setBackgroundColor(themeColor);
            bottomNavigation.setBackgroundResource(android.R.color.white);
            rootLayout.setBackgroundResource(android.R.color.white);
            colors = new int[]{getResources().getColor(android.R.color.darker_gray), themeColor, themeColor};
        }

        ColorStateList csl = new ColorStateList(states, colors);
        bottomNavigation.setItemIconTintList(csl);
        bottomNavigation.setItemTextColor(csl);
        // Only callers that changed the colour pass true, so the settings-page swatch is repainted
        // with the new themeColor.
        if (fromdialog) {
            updateThemeColorIcon(findViewById(R.id.allmain_more_button_theme_color));
        }
    }


    //进行皮肤设定
    private void saveSkinSetting(boolean isSkin, int bitmapchoice, boolean set) {
        // 获取SharedPreferences对象
        SharedPreferences.Editor sh2 = getSharedPreferences("ThemeColor", MODE_PRIVATE).edit();
        sh2.putBoolean("IsSkin", isSkin);//是否使用图片
        if (set) {
            sh2.putInt("BackgroundBitmap", bitmapchoice);//获取图片执行方式
        }
        sh2.apply();
        sh2.commit();
    }

    //检测检测老版本书籍数据
    private void checkOldBooks(boolean isFirstRun) {
        final SharedPreferences settings = getSharedPreferences("Setting", MODE_PRIVATE);
        //禁用检测功能
        if (isFirstRun && settings.getBoolean("isNoChickOldBook", false)) {
            return;
        }
        //目标路径
        File targetPath = new File(Environment.getExternalStorageDirectory().toString()
                + "/Android/data/com.cwm.chapter/CWM/book/");
        if (!targetPath.exists()) {//无法执行扫描
            if (!isFirstRun) {
                showToast("未检到有老版本书籍数据");
            }
            return;
        }

        //扫描目标路径
        File[] books = targetPath.listFiles();
        final List<File> bookfiles = new ArrayList<>();
        for (int i = 0; i < books.length; i++) {
            File bookFile = books[i];
            if (!bookFile.isFile()) {
                continue;
            }
            String[] s = bookFile.getName().split("\\.");
            // Only the part after the last dot is checked, case-insensitively: "book.DB" matches,
            // but a file named just "db" splits into one part and is skipped.
            if ((s.length >= 2) && s[s.length - 1].toLowerCase().equals("db")) {
                bookfiles.add(bookFile);
            }
        }

        if (bookfiles.size() <= 0) {
            if (!isFirstRun) {
                showToast("未检到有老版本书籍数据");
            }
            return;
        }

        //创建对话框询问
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("老版本书籍找回");
        CheckBox cb = new CheckBox(b.getContext());
        cb.setText("不再提示");
        cb.setChecked(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The "don't show again" choice is saved the moment the box is toggled, whichever
                // button then closes the dialog.
                SharedPreferences.Editor ed = settings.edit();
                ed.putBoolean("isNoChickOldBook", isChecked);
                ed.apply();
                ed.commit();
            }
        });
        LinearLayout ll = new LinearLayout(b.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        int p = (int) getResources().getDimension(R.dimen.editDialog_LeftAndRight_Margin);
        ll.setPadding(p, 10, 10, 0);
        ll.addView(cb);
        b.setView(ll);//添加一个CheckBox到底部。

        b.setMessage("检测到有1.2.0之前版本的书籍数据，是否导入？");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showImportOldBooksDialog(bookfiles);
            }
        });
        b.setNegativeButton("取消", null);
        b.show();

    }

    //展开多选对话框
    private void showImportOldBooksDialog(final List<File> bookfiles) {
        //创建对话框
        AlertDialog.Builder b = new AlertDialog.Builder(Activity_all_main.this);
        b.setTitle("导入老版本书籍");
        final ListView listView = new ListView(b.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//设置多选模式

        //载入数据
        List<NovelStore> history = new ArrayList<>();
        List<Map<String, Object>> booklist = new ArrayList<>();
        for (int i = 0; i < bookfiles.size(); i++) {
            SQLiteDatabase novelDb = SQLiteDatabase.openDatabase(bookfiles.get(i).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            if (novelDb.isOpen()) {
                NovelStore novel = new NovelStore(novelDb, bookfiles.get(i).getName());
                history.add(novel);
                Map<String, Object> map = new HashMap<>();
                map.put("name", novel.getBookName());
                booklist.add(map);
            }
        }
        NovelDbManager.closeAll(history);
        //配置适配器
        SimpleAdapter nameAdapter = new SimpleAdapter(Activity_all_main.this, booklist,
                android.R.layout.simple_list_item_multiple_choice,
                new String[]{"name"}, new int[]{android.R.id.text1});
        listView.setAdapter(nameAdapter);
        b.setView(listView);
        b.setMessage("请选择你要导入的老版本书籍");
        b.setPositiveButton("导入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SimpleAdapter gives each row's position as its item id, so the checked ids serve
                // as indexes into bookfiles.
                long[] checkedIds = listView.getCheckItemIds();
                List<File> target = new ArrayList<>();
                for (int i = 0; i < checkedIds.length; i++) {
                    target.add(bookfiles.get((int) checkedIds[i]));
                }
                importOldBooks(target);
            }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    //导入老版本书籍
    private void importOldBooks(final List<File> oldbooks) {
        progressDialog.setCancelable(false);
        progressDialog.setTitle("请稍后");
        progressDialog.setMessage("正在为你导入书籍...\n");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(oldbooks.size());
        progressDialog.setProgress(0);
        progressDialog.onStart();
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < oldbooks.size(); i++) {
                    //迁移数据
                    NovelDbManager.copy(oldbooks.get(i));
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                }
                progressDialog.dismiss();
                // Called from the worker thread; loadBooks posts its own UI work, so this call is
                // allowed here.
                loadBooks();//刷新书架
            }
        }.start();
    }

    //线程内弹出Toast
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Activity_all_main.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //存储登陆返回Token
    private void saveLoginToken(Object o) {
        JSONObject values = (JSONObject) o;
        try {
            userId = values.getString("openid");
            accessToken = values.getString("access_token");
            expiresIn = values.getString("expires_in");
            tencent.setOpenId(userId);
            tencent.setAccessToken(accessToken, expiresIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //显示底部菜单
    private void showBottomMenu(int layoutResID) {
        // Builds a new full-width dialog at the bottom of the screen. measure(0, 0) asks for the
        // content's natural size with no limits, and that height becomes the window height.
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View dialogView = LayoutInflater.from(this).inflate(layoutResID, null);
        bottomDialog.setContentView(dialogView);
        bottomDialog.setCanceledOnTouchOutside(true);///点击外部可消失
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        WindowManager.LayoutParams attributes = bottomDialog.getWindow().getAttributes();
        attributes.width = getResources().getDisplayMetrics().widthPixels;
        dialogView.measure(0, 0);
        attributes.height = dialogView.getMeasuredHeight();
        // The window is lifted by the height the decor view has beyond the root layout; for
        // example, a decor of 1920 px and a root of 1800 px give y = 120.
        attributes.y = getWindow().getDecorView().getHeight() - rootLayout.getHeight();

        bottomDialog.getWindow().setAttributes(attributes);
        bottomDialog.show();
    }

    //检测存储系统
    private void checkStorageState() {
        // A failed open only warns; startup goes on, and the toast says that writing records may
        // not work.
        if (!RecordDatabase.openDatabase()) {
            Toast.makeText(this, "程序数据发生错误,可能导致码字记录失效！", Toast.LENGTH_SHORT).show();
        }
    }

    //刷新书目忙
    private void refreshBookInfo() {
        for (int i = 0; i < bookList.size(); i++) {
            bookList.get(i).updateTime = bookList.get(i).source.getTime();
            bookList.get(i).progress = bookList.get(i).source.getProgress();
            bookList.get(i).wordCount = bookList.get(i).source.getTotalCount();
        }
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    //读取主页书架管理界面书籍信息
    private void loadBooks() {
        // The books are read on a worker thread into a list of its own. The static list is
        // refilled from it on the UI thread, so the bound adapter never sees it change midway and
        // overlapping reloads don't list a book twice. UI work is posted with runOnUiThread, so
        // this may be called from any thread.
        //等待动画
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // The stores from the previous load are closed before new ones are opened, so each reload
        // leaves only its own set behind.
        if (books != null && books.size() > 0) {
            NovelDbManager.closeAll(books);//关闭之前正在读取的数据库
        }
        new Thread() {
            @Override
            public void run() {
                List<NovelStore> stores = NovelDbManager.openAll();//读取新书数据库
                books = stores;
                final List<BookItem> items = new ArrayList<>();
                for (int i = 0; i < stores.size(); i++) {
                    BookItem item = new BookItem();
                    item.source = stores.get(i);
                    item.wordCount = item.source.getTotalCount();
                    item.extra = item.source.getFileName();
                    item.title = item.source.getBookName();
                    item.cover = item.source.getBookImage();
                    item.progress = item.source.getProgress();
                    item.updateTime = item.source.getTime();
                    item.createTime = item.source.getCreateTime();
                    items.add(item);
                }
                // The stores are closed once their fields are copied into the rows; each row still
                // keeps its store as source for later rename, cover and editor calls.
                NovelDbManager.closeAll(stores);

                //传递数据、刷新界面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookList.clear();
                        bookList.addAll(items);
                        if (bookList.size() == 0) {
                            emptyTipView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTipView.setVisibility(View.GONE);
                        }
                        // A new adapter is built on every load, so bookAdapter always points at
                        // the one bound to the list.
                        bookListView.removeAllViewsInLayout();
                        bookAdapter = new BookListAdapter(Activity_all_main.this, bookList);
                        bookListView.setAdapter(bookAdapter);
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }.start();
    }

    //设置书籍列表监听
    private void setBookListListeners() {
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // A plain tap opens the editor in mode 0 for that row.
                openBookEditor(position, 0);
            }
        });
        bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                showBottomMenu(R.layout.allmain_booklist_bottom_menu);
                // Returning true consumes the long press, so the tap listener does not also fire
                // and open the editor.
                return true;
            }
        });
    }

    //初始化下拉刷新
    private void setupRefresh() {
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorbackground,
                R.color.colorPrimary_pink);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadBooks clears the spinner itself when its UI update runs.
                loadBooks();
            }
        });
    }

    //初始化底部控制导航
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.navigation_bottom);
        bottomNavigation.setDrawingCacheBackgroundColor(getResources().getColor(R.color.colorPrimary_blue));
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Menu items map to pager pages 0, 1 and 2; setupViewPagerListener does the
                // reverse, and the two calls stop echoing because the target page or item is
                // already selected.
                switch (item.getItemId()) {
                    case R.id.menu_allmain_navigation_home:
                        viewPager.setCurrentItem(0, true);
                        break;
                    case R.id.menu_allmain_navigation_more:
                        viewPager.setCurrentItem(1, true);
                        break;
                    case R.id.menu_allmain_navigation_me:
                        viewPager.setCurrentItem(2, true);
                        break;
                }
                // Returning true lets the navigation bar show the tapped item as selected.
                return true;
            }
        });

    }

    //初始化ViewPager改变监听
    private void setupViewPagerListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        bottomNavigation.setSelectedItemId(R.id.menu_allmain_navigation_home);
                        break;
                    case 1:
                        bottomNavigation.setSelectedItemId(R.id.menu_allmain_navigation_more);
                        break;
                    case 2:
                        bottomNavigation.setSelectedItemId(R.id.menu_allmain_navigation_me);
                        break;
                }
            }
        });
    }

    //初始化主要界面
    private void setupViewPager() {
        //加载ViewPager
        final List<View> views = new ArrayList<>();
        viewPager = findViewById(R.id.allmain_viewpager);

        //导入View1
        View view1 = LayoutInflater.from(this).inflate(R.layout.allmain_view_pager_home, null);
        // ArrayList.add returns true, so each block runs; views are added in the order home, more,
        // me to match the pager positions used by the navigation bar.
        if (views.add(view1)) {
            //获取书架View
            bookListView = view1.findViewById(R.id.allmain_booklv);
            refreshLayout = view1.findViewById(R.id.allmain_book_refresh);

            //空提示
            emptyTipView = view1.findViewById(R.id.allmain_tip);
            //初始化下拉刷新
            setupRefresh();
            //加载书籍
            loadBooks();
            //设置书籍列表监听
            setBookListListeners();
        }
        //导入View2
        View view2 = LayoutInflater.from(this).inflate(R.layout.allmain_view_pager_more, null);
        if (views.add(view2)) {
            //修改themeColor
            TextView themeColorButton = view2.findViewById(R.id.allmain_more_button_theme_color);
            updateThemeColorIcon(themeColorButton);

            SharedPreferences sh = getSharedPreferences("Setting", MODE_PRIVATE);//sp保存
            Switch exitDialogSwitch = view2.findViewById(R.id.allmain_more_button_exitDialog);
            // The switches get their saved state before their listener is attached, so this
            // setChecked does not trigger onCheckedChanged and rewrite the preferences.
            exitDialogSwitch.setChecked(sh.getBoolean("closeExitDialog", false));
            exitDialogSwitch.setOnCheckedChangeListener(this);

            SharedPreferences sh2 = getSharedPreferences("ThemeColor", MODE_PRIVATE);//sp保存
            Switch skinSwitch = view2.findViewById(R.id.allmain_more_button_skin);
            skinSwitch.setChecked(sh2.getBoolean("IsSkin", false));
            skinSwitch.setOnCheckedChangeListener(this);
        }
        //导入View3
        final View view3 = LayoutInflater.from(this).inflate(R.layout.allmain_view_pager_me, null);
        if (views.add(view3)) {
            // A saved session is given to the SDK; if the SDK says it is no longer valid, a new
            // login starts, otherwise the page shows the saved name and avatar without writing
            // preferences again.
            if ((userId.length() != 0) && (accessToken.length() != 0) && (expiresIn.length() != 0)) {// 登陆初始化
                tencent.setOpenId(userId);
                tencent.setAccessToken(accessToken, expiresIn);
                if (!tencent.isSessionValid()) {
                    loginQQ();
                } else {
                    updateLoginState(view3, true, userName, userImagePath, false);
                }
            }
        }
        // The three pages are built once and kept in the list. instantiateItem attaches the page
        // and returns the view itself as its key, which is why isViewFromObject compares by
        // identity.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }
        };
        viewPager.setAdapter(pagerAdapter);


    }

    //qq登陆
    private void loginQQ() {
        // The listener is kept in the static field because the login result comes back through
        // onActivityResult, whose default branch passes it to the SDK.
        loginListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                saveLoginToken(o);
                loadUserInfo(getWindow().getDecorView());//更新登陆信息
            }

            @Override
            public void onError(UiError uiError) {
                updateLoginState(getWindow().getDecorView(), false, "", "", true);
                showToast("登录出错！编码(" + uiError.errorCode + ")");
            }

            @Override
            public void onCancel() {

            }
        };
        // Logging out first makes each login start from a fresh session instead of the one already
        // held.
        tencent.logout(this);
        tencent.login(this, "all", loginListener);
    }

    //获取QQ用户信息
    private void loadUserInfo(final View view) {
        // A modal, non-cancelable spinner covers the profile request; each of the three callbacks
        // dismisses it.
        final ProgressDialog loading = ProgressDialog.show(this, "请稍后", "正在登录...", true, false);
        QQToken qqToken = tencent.getQQToken();
        UserInfo info = new UserInfo(this, qqToken);
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                JSONObject response = (JSONObject) o;
                try {
                    // The nickname and the figureurl_qq_2 link are shown and saved; since that
                    // value contains "http", updateLoginState downloads the avatar.
                    updateLoginState(view, true, response.getString("nickname"),
                            response.getString("figureurl_qq_2"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loading.dismiss();
            }

            @Override
            public void onError(UiError uiError) {
                loading.dismiss();
                updateLoginState(view, false, "", "", true);
                showToast("登录出错！");
            }

            @Override
            public void onCancel() {
                loading.dismiss();
            }
        });
    }

    //更新登陆状态
    private void updateLoginState(final View view, boolean isLogin, String username, String headimg, boolean save) {
        TextView usename = view.findViewById(R.id.allmain_me_usename);
        ImageView useimg = view.findViewById(R.id.allmain_me_useimg);
        ImageView toolbaruseImage = findViewById(R.id.allmain_toolbar_userimage);
        final View loginbtn = view.findViewById(R.id.allmain_me_login);
        final View userInfoLayout = view.findViewById(R.id.allmain_me_userlayout);

        if (isLogin) {
            usename.setText(username);
            if (headimg.length() > 0) {
                if (headimg.contains("http")) {
                    Thread headimgloader = new Thread() {
                        @Override
                        public void run() {
                            Bitmap himg = downloadBitmap(headimg);
                            setUserAvatar(view, himg);
                        }
                    };
                    headimgloader.start();
                } else {
                    File f = new File(headimg);
                    if (f.exists()) {
                        setUserAvatar(view, BitmapFactory.decodeFile(headimg));
                    }
                }
            }
            loginbtn.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            userName = username;
        } else {
            usename.setText("点击使用QQ进行登录");
            useimg.setImageResource(R.drawable.v10_home_mypurchasing);
            toolbaruseImage.setImageResource(R.drawable.v10_home_mypurchasing);
            loginbtn.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.GONE);
        }
        // The path written here is the one held before any download finishes; setUserAvatar writes
        // the new "userImg" path once the image is saved.
        if (save) {
            // 获取SharedPreferences对象
            SharedPreferences.Editor spee = getSharedPreferences("Login", MODE_PRIVATE).edit();
            spee.putString("userID", userId);
            spee.putString("userName", userName);
            spee.putString("userImg", userImagePath);
            spee.putString("access_token", accessToken);
            spee.putString("expires", expiresIn);
            spee.apply();
            spee.commit();
        }
    }

    //更新ThemeColorIcon
    private void updateThemeColorIcon(TextView themeColorText) {
        Drawable drawable = getResources().getDrawable(R.drawable.shape_puer_radius);
        // setCompoundDrawables draws the drawable at its bounds, so bounds are set first: a square
        // of the chagethemebutton size, tinted with themeColor, placed at the right of the text.
        drawable.setBounds(0, 0,
                getResources().getDimensionPixelOffset(R.dimen.chagethemebutton),
                getResources().getDimensionPixelOffset(R.dimen.chagethemebutton));
        drawable.setTint(this.themeColor);
        themeColorText.setCompoundDrawables(null, null, drawable, null);
    }

    //修改主题色
    private void saveThemeColor(int color) {
        SharedPreferences.Editor sh2 = getSharedPreferences("ThemeColor", MODE_PRIVATE).edit();
        sh2.putInt("ThemeColor", color);//获取新主题色
        // apply() updates the in-memory preferences at once, so applyTheme reads the new colour
        // straight away.
        sh2.apply();
        applyTheme(true);
    }

    //程序入口
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_all_main);

        //获取根布局
        rootLayout = findViewById(R.id.allmain_rootlayout);

        //初始化控件
        toolbar = findViewById(R.id.allmain_toolbar);

        //新建书籍目录
        File bookdir = new File(StoragePaths.bookDir());
        // The book and app folders are created with mkdirs before any later step reads from or
        // writes into them.
        if (!bookdir.exists()) {
            bookdir.mkdirs();
        }

        File cwmdir = new File(StoragePaths.cwmDir());
        if (!cwmdir.exists()) {
            cwmdir.mkdirs();
        }
        //初始化底部导航栏
        setupBottomNavigation();
        //初始化存储
        checkStorageState();
        //读取主题
        applyTheme(false);
        //读取用户配置
        SharedPreferences sh = getSharedPreferences("Login", MODE_PRIVATE);
        // The login fields and the tencent instance must be set before setupViewPager, which uses
        // them to restore the session on the user page.
        userId = sh.getString("userID", "");
        userImagePath = sh.getString("userImg", "");
        userName = sh.getString("userName", "");
        accessToken = sh.getString("access_token", "");
        expiresIn = sh.getString("expires", "");

        //QQ登陆对象
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        SensitiveWordStore.initDatabase(this);//初始化敏感词库

        //初始化主要页面
        setupViewPager();
        //设置ViewPager改变监听
        setupViewPagerListener();
        //初始化进度对话框
        progressDialog = new ProgressDialog(this);
        //检测过路版本书籍数据
        checkOldBooks(true);

        //版本升级检测
        SharedPreferences verb = getSharedPreferences("Verb", MODE_PRIVATE);
        String nowVerbName = Activity_about_app.getAppPackageInfo(this).versionName;
        // When the saved version string differs from the current versionName (including the first
        // run, when it is "") and the word file exists, the default sensitive words are restored
        // and a notice is shown; the current version is saved either way.
        if ((verb.getString("Verb", "").compareTo(nowVerbName) != 0) && SensitiveWordStore.wordFileExists()) {//版本不同，升级
            SensitiveWordStore.restoreDefaultWords(this);
            //弹出新版本提示
            new AlertDialog.Builder(this).setTitle("欢迎使用新版本").setNegativeButton("确定", null)
                    .setMessage(getResources().getText(R.string.newVerb) + "\n" + getResources().getText(R.string.thanks)).create().show();
        }
        SharedPreferences.Editor verb2 = verb.edit();
        verb2.putString("Verb", nowVerbName);
        verb2.apply();
    }

    //生命终止
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tencent.logout(this);
    }

    //退出处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the exit prompt turned off, a first press records the time and shows a toast; a
        // second press within 1500 ms finishes. Example: presses at 10000 and 11000 ms are 1000
        // apart, so the second exits. Otherwise the confirm dialog is shown and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences common = getSharedPreferences("Setting", MODE_PRIVATE);
            if (common.getBoolean("closeExitDialog", false)) {
                if ((System.currentTimeMillis() - lastBackPressTime) > 1500) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, "再点一次退出码字姬", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    finish();
                }
            } else {
                showExitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void showExitDialog(){
        final AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle("退出");
        b.setMessage(R.string.ExitDialogMessage);
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        b.setNegativeButton("取消",null);
        b.show();
    }

    //处理各个页面返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps request codes: 30 editor closed, 10 new book made, 20 cover picked, 50 background
        // picked, 60 cover cropped; any other code belongs to the SDK login flow.
        switch (requestCode) {
            case 30:
                refreshBookInfo();
                break;
            case 10:
                loadBooks();
                break;
            case 20:
                if (data != null) {//选好封面后进行裁剪
                    // The crop output is fixed at 300×400 px, and its result comes back under
                    // request code 60.
                    startActivityForResult(createCropIntent(data.getData(), 300, 400), 60);
                }
                break;
            case 50: {
                if (data != null) {//从相册中回来了
                    //处理图像
                    ContentResolver resolver = getContentResolver();
                    try {
                        Uri pictureuri = data.getData();//获取图片原始路径
                        InputStream pictureStream = resolver.openInputStream(pictureuri);
                        Bitmap picture = BitmapFactory.decodeStream(pictureStream);//获取Bitmap
                        pictureStream.close();
                        saveBitmapToFile(picture, StoragePaths.cwmDir(), "background.png");
                        // Choice 3 falls to the default branch of applyTheme, which loads the
                        // saved background.png; the switch logic matches the built-in skin
                        // buttons.
                        saveSkinSetting(true, 3, true);
                        Switch skinSwitch = findViewById(R.id.allmain_more_button_skin);
                        if (!skinSwitch.isChecked()) {
                            skinSwitch.setChecked(true);
                        } else {
                            applyTheme(false);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "打开图片出错！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 60: {
                Bitmap image = null;
                if (data != null) {
                    // With return-data set, the crop screen puts the bitmap in the "data" extra;
                    // when data is null, image stays null and updateBookCover does nothing.
                    image = data.getParcelableExtra("data");
                }
                updateBookCover(selectedIndex, image);
                break;
            }
            default:
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The aspect values are also used as the output size, so the result is exactly aspectX×aspectY
     * pixels, for example 300×400 for covers, and is returned inline as a bitmap.
     */
    public static Intent createCropIntent(Uri uri, int aspectX, int aspectY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", aspectX);
        intent.putExtra("outputY", aspectY);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        return intent;
    }

    //回调处理，应对各种各种开关变化
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sh = getSharedPreferences("Setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();
        switch (buttonView.getId()) {
            case R.id.allmain_more_button_exitDialog://退出提示
                editor.putBoolean("closeExitDialog", isChecked);
                editor.apply();
                editor.commit();
                break;
            case R.id.allmain_more_button_skin://皮肤开关
                // Only the IsSkin flag changes here; passing true to applyTheme repaints the
                // settings swatch only when the skin is turned on.
                saveSkinSetting(isChecked, 0, false);
                applyTheme(isChecked);
                break;
        }
    }

    //获取登陆用户头像并展示
    private void setUserAvatar(final View view, final Bitmap image) {
        final ImageView useimage = view.findViewById(R.id.allmain_me_useimg);
        final ImageView toolbaruseImage = findViewById(R.id.allmain_toolbar_userimage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    String path = StoragePaths.cwmDir() + userId + "/";
                    userImagePath = saveBitmapToFile(image, path, "img.png");
                    // 获取SharedPreferences对象
                    SharedPreferences.Editor spee = getSharedPreferences("Login", MODE_PRIVATE).edit();
                    spee.putString("userImg", userImagePath);

                    spee.apply();
                    spee.commit();
                    Bitmap cb = toCircleBitmap(image);
                    if (useimage != null) {
                        useimage.setImageBitmap(cb);
                        if (toolbaruseImage != null) {
                            toolbaruseImage.setImageBitmap(cb);
                        }
                    }
                } else {
                    if (useimage != null) {
                        useimage.setImageResource(R.drawable.v10_home_mypurchasing);
                        if (toolbaruseImage != null) {
                            toolbaruseImage.setImageResource(R.drawable.v10_home_mypurchasing);
                        }
                    }
                }
            }
        });
    }

    //图片转圆角
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dstLeft, dstTop, dstRight, dstBottom;
        if (w <= h) {
            roundPx = w / 2;
            left = top = 0;
            right = bottom = w;
            dstLeft = dstTop = 0;
            dstRight = dstBottom = w;
            h = w;
        } else {
            roundPx = h / 2;
            left = (w - h) / 2;
            top = 0;
            right = w - left;
            bottom = h;
            dstLeft = dstTop = 0;
            dstRight = dstBottom = h;
            w = h;
        }
        Bitmap circleBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        int color = 0xff424242;
        Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        Rect dst = new Rect((int) dstLeft, (int) dstTop, (int) dstRight, (int) dstBottom);
        RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);// 防止边缘的锯齿
        // The canvas is cleared to transparent and an opaque round rectangle with radius half the
        // side (a circle) is drawn; SRC_IN then keeps source pixels only where that circle was
        // drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return circleBitmap;
    }

    //下载Bitmap
    public Bitmap downloadBitmap(String imgurl) {
        Bitmap headbitmap = null;
        try {
            URL url = new URL(imgurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                headbitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return headbitmap;
    }


}
