/*
 * Drives the main screen and its Me page through Robolectric, covering leaving with the back key
 * (with and without the exit switch) and the about, share, records, login, logout and reward
 * entries. Each test starts from stores reset in setUp and a main screen built by startMain. It
 * reaches other screens by tapping a view and reading the intent that the tap started. Clicks and
 * dialog answers are followed by idling the main looper, so posted work has run before the
 * asserts.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import record.RecordDatabase;

/** Leaving the main screen, and the Me page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Bottom navigation item of the Me page, passed to tap as the page to select first.
     */
    private static final int ME = R.id.menu_allmain_navigation_me;
    /**
     * Preferences the login test reads back: they should hold the user's name and id after a login
     * and be empty after logout.
     */
    private final SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("Login", 0);

    @Before
    public void setUp() throws Exception {
        // Closes and deletes the word and record stores and clears the book list, so rows from an
        // earlier test never show up in this one.
        TestSupport.resetStores();
    }

    /** The main screen as on a later start of this version (no new-version notice), shelf loaded. */
    private static Activity_all_main startMain() {
        // Storing the current version marks this as a later start, so no new-version notice opens;
        // otherwise that notice would be the latest dialog and answer would press its button
        // instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("Verb", 0).edit()
                .putString("Verb", "1.2.0").commit();
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        // The tip turns visible once the shelf load has posted back to the main thread; waitFor
        // idles the looper until then, for at most ten seconds.
        TestSupport.waitFor(() -> main.findViewById(R.id.allmain_tip).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Picks a page of the bottom navigation, taps a view on it; returns the screen started. */
    private static Intent tap(Activity_all_main main, int page, int id) {
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom)).setSelectedItemId(page);
        return tap(main, id);
    }

    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs the work that the click posted before asking which screen it started.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started intent off the queue, so a later call sees only newer starts;
        // null when the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Presses a button of the most recently shown dialog, then idles so the work its handler
     * posted completes.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void back(Activity_all_main main) {
        // Sends only the down event, straight to onKeyDown; no up event follows.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAsksAndOkLeaves() {
        Activity_all_main main = startMain();
        // With the exit switch off, back opens a confirm dialog rather than finishing.
        back(main);
        assertFalse(main.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withTheSwitchOnASecondBackWithinOneAndAHalfSecondsLeaves() throws Exception {
        Activity_all_main main = startMain();
        // Turns the exit switch on; from here back no longer asks but needs a second press.
        tap(main, R.id.menu_allmain_navigation_more, R.id.allmain_more_button_exitDialog);
        back(main);
        assertEquals("再点一次退出码字姬", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1600); // the app reads the wall clock, which Robolectric does not move
        // 1600 ms after the first press is past the 1.5 s window, so this press counts as a new
        // first press: the toast shows again, two in all, and the screen stays.
        back(main);
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Comes within the window of the previous press, so the screen finishes.
        back(main);
        assertTrue(main.isFinishing());

        // A new main screen still shows the switch on, so its state is stored and not held by the
        // old activity.
        Activity_all_main again = startMain();
        assertTrue(((CompoundButton) again.findViewById(R.id.allmain_more_button_exitDialog)).isChecked());
    }

    @Test
    public void aboutShowsNameAuthorAndVersion() {
        Intent next = tap(startMain(), ME, R.id.allmain_me_About);
        // The about screen is built from the intent the tap started, and its texts are read from
        // the window's decor view.
        View about = Robolectric.buildActivity(Activity_about_app.class, next).setup().get()
                .getWindow().getDecorView();
        assertEquals("应用名称：码字姬", text(about, R.id.about_botton_name));
        assertEquals("开发人员：码字姬开发者", text(about, R.id.about_botton_author));
        assertEquals("当前版本：1.2.0", text(about, R.id.about_botton_ver));
    }

    @Test
    public void shareSendsTheAppAddressThroughAChooser() {
        Activity_all_main main = startMain();
        // The share entry starts a chooser that wraps the send intent, not the send intent itself.
        Intent chooser = tap(main, ME, R.id.allmain_me_Share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.appurl), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recordsShowOneLineADayAndALongPressDeletesOne() {
        Activity_all_main main = startMain();
        // Two days: the day's key is the date in the default time zone, 26 hours apart here.
        TimeZone zone = TimeZone.getDefault();
        // The finally puts the default zone back even if an insert throws, so later tests do not
        // run in a shifted zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            RecordDatabase.insertTodayRecord();
            // 40 words in 59000 ms is under one minute, which the row shows as less than a minute
            // and with no speed.
            RecordDatabase.updateRecord(40, 59000);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            RecordDatabase.insertTodayRecord();
            // 300 words in 150000 ms: 150000 / 60000 gives 2 whole minutes, and 300 / 2 gives 150
            // words a minute.
            RecordDatabase.updateRecord(300, 150000);
        } finally {
            TimeZone.setDefault(zone);
        }

        Intent next = tap(main, ME, R.id.allmain_me_record);
        ListView list = Robolectric.buildActivity(Activity_record.class, next).setup().get()
                .findViewById(R.id.record_listview);
        // One row per day gives two rows; the row written under GMT-12, the earlier date, comes
        // first.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        // The date itself depends on when the test runs, so only its format is checked.
        assertTrue(text(first, R.id.record_listview_textView_data).matches("\\d{4}年\\d\\d月\\d\\d日"));
        assertEquals("这天我码了 40 字，总用时小于1分钟", text(first, R.id.record_listview_textView_massage));
        String secondDay = text(list.getChildAt(1), R.id.record_listview_textView_data);
        assertEquals("这天我码了 300 字，总用时2分钟，平均速度150字/分钟",
                text(list.getChildAt(1), R.id.record_listview_textView_massage));

        // A long press asks to delete the row; confirming removes it from both the list and the
        // database.
        first.performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getChildCount());
        assertEquals(secondDay, text(list.getChildAt(0), R.id.record_listview_textView_data));
        assertEquals(1, RecordDatabase.getRecords().size());
    }

    @Test
    public void qqLoginShowsTheNicknameAndLogoutShowsTheLoginButtonAgain() {
        Activity_all_main main = startMain();
        tap(main, ME, R.id.allmain_me_login);
        // The tap only starts the login; its result, with token fields and nickname, is handed to
        // the screen here by hand.
        main.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("openid", "OPENID")
                .putExtra("access_token", "TOKEN").putExtra("expires_in", "7776000")
                .putExtra("nickname", "小码"));
        shadowOf(Looper.getMainLooper()).idle();
        // The Me page's views are looked up inside the view pager.
        View me = main.findViewById(R.id.allmain_viewpager);
        assertEquals("小码", text(me, R.id.allmain_me_usename));
        assertEquals(View.VISIBLE, me.findViewById(R.id.allmain_me_userlayout).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.allmain_me_login).getVisibility());
        assertEquals("小码", login.getString("userName", null));
        assertEquals("OPENID", login.getString("userID", null));

        // Logout empties the whole Login preferences, not just the two keys, and swaps the user
        // row back to the login button.
        tap(main, R.id.allmain_me_loginout);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, me.findViewById(R.id.allmain_me_login).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.allmain_me_userlayout).getVisibility());
        assertTrue(login.getAll().isEmpty());
    }

    @Test
    public void aFailedQqLoginSaysSo() {
        Activity_all_main main = startMain();
        tap(main, ME, R.id.allmain_me_login);
        // A result without openid and token ends in the error toast, and the login button stays in
        // place.
        main.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("nickname", "小码"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录出错！编码(-1)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.allmain_me_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.allmain_me_userlayout).getVisibility());
    }

    @Test
    public void rewardOpensAlipayOrSavesTheQrPictureAndOpensWeChat() {
        Activity_all_main main = startMain();
        tap(main, ME, R.id.allmain_me_reward);
        // The positive answer opens the payment link as a VIEW intent.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent alipay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertTrue(alipay.getDataString().startsWith("alipayqr://platformapi/startapp?"));

        tap(main, R.id.allmain_me_reward);
        // The negative answer saves the QR picture under the CWM folder of external storage; with
        // no launcher for the chat app installed, it only shows a toast.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CWM/Author_Weixin.png").isFile());
        assertEquals("请安装微信！万分感谢！", ShadowToast.getTextOfLatestToast());

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for that package lets the package manager find it, so
        // the next negative answer starts it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        tap(main, R.id.allmain_me_reward);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(weChat, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
