/*
 * Walks the four-digit lock screen through its flows: creating a code from the me page, unlocking
 * at start, and changing or clearing the code from the lock settings. The stored code and the
 * on/off flag live in the safelock preferences, which the tests both seed and read back. Digits
 * are entered by clicking keys found by their label. The four indicator images are read back as a
 * string of filled and empty dots.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * The lock's preferences, read and written by the tests under the keys Key and isOpen.
     */
    private final SharedPreferences lock = RuntimeEnvironment.getApplication().getSharedPreferences("safelock", 0);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStores();
    }

    private void lockWith(String code) {
        // commit writes synchronously, so the screen created afterwards reads the seeded code.
        lock.edit().putString("Key", code).putBoolean("isOpen", true).commit();
    }

    /**
     * Builds the screen with the given intent and runs it through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a view; returns the screen it started. */
    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs posted work on the main looper, so any activity the click starts is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps the digit keys (found by their text) and returns the message shown then. */
    private static String type(Activity_lock screen, String digits) {
        for (char digit : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(digit),
                    View.FIND_VIEWS_WITH_TEXT);
            // Each digit must match exactly one view by text, so the click cannot land on the
            // wrong key.
            assertEquals(1, keys.size());
            keys.get(0).performClick();
        }
        // Only the message shown after the last digit is returned.
        return ((TextView) screen.findViewById(R.id.lock_message)).getText().toString();
    }

    /** The four dots: 1 filled, 0 empty. */
    private static String dots(Activity screen) {
        StringBuilder dots = new StringBuilder();
        for (int id : new int[]{R.id.lock_key_1, R.id.lock_key_2, R.id.lock_key_3, R.id.lock_key_4}) {
            // Each dot is identified by the drawable resource it was created from; any other
            // resource shows as '?'.
            int res = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
            dots.append(res == R.drawable.v10_phone_public_safe_havekey ? '1'
                    : res == R.drawable.v10_phone_public_safe_nokey ? '0' : '?');
        }
        return dots.toString();
    }

    @Test
    public void mePageCreatesTheCodeTypedTwice() {
        // A Verb value is stored before the main screen is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("Verb", 0).edit()
                .putString("Verb", "1.2.0").commit();
        Activity_all_main main = open(Activity_all_main.class, new Intent());
        // The test waits until the tip view shows on the main screen.
        TestSupport.waitFor(() -> main.findViewById(R.id.allmain_tip).getVisibility() == View.VISIBLE);
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom))
                .setSelectedItemId(R.id.menu_allmain_navigation_me);
        Intent next = tap(main, R.id.allmain_me_Safe);
        assertEquals(Activity_lock.class.getName(), next.getComponent().getClassName());
        Activity_lock screen = open(Activity_lock.class, next);
        assertEquals("再次输入密码", type(screen, "1234"));
        // A different second entry shows the mismatch message, saves nothing and keeps the screen
        // open.
        assertEquals("密码与上次不符，重新输入", type(screen, "4321"));
        assertFalse(lock.getBoolean("isOpen", false));
        assertFalse(screen.isFinishing());

        // The mismatch starts over from the first entry.
        assertEquals("再次输入密码", type(screen, "1234"));
        // Two matching entries store the code, turn the lock on and close the screen.
        assertEquals("添加密码成功", type(screen, "1234"));
        assertTrue(lock.getBoolean("isOpen", false));
        assertEquals("1234", lock.getString("Key", null));
        assertTrue(screen.isFinishing());

        // With the lock on, 加密 opens its settings.
        next = tap(main, R.id.allmain_me_Safe);
        assertEquals(Activity_lock_setting.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unlockAtStartRefusesAWrongCodeAndOpensTheMainScreenOnTheRightOne() {
        lockWith("1234");
        Activity_lock screen = open(Activity_lock.class, new Intent().putExtra("isEnter", true));
        // A wrong code clears the dots, starts no screen and leaves this one open.
        assertEquals("密码错误，请重新输入", type(screen, "1111"));
        assertEquals("0000", dots(screen));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        assertEquals("密码正确", type(screen, "1234"));
        // The right code starts the main screen and closes the lock screen.
        assertEquals(Activity_all_main.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changeAsksOldNewAndAgainAndAMismatchGoesBackToTheNewCode() {
        lockWith("1234");
        Activity_lock_setting settings = open(Activity_lock_setting.class, new Intent());
        Activity_lock screen = open(Activity_lock.class, tap(settings, R.id.lockset_button_changekey));
        // The old code must come first: 1111 is refused, then 1234 moves on to the new code.
        assertEquals("密码错误，请重新输入", type(screen, "1111"));
        assertEquals("请输入新密码", type(screen, "1234"));
        assertEquals("请再次输入密码", type(screen, "5678"));
        assertEquals("密码与上次不符，重新输入", type(screen, "8765"));
        // After the mismatch, the next entry is taken as a new code, so 2468 is asked for again
        // and then confirmed.
        assertEquals("请再次输入密码", type(screen, "2468"));
        assertEquals("修改密码成功", type(screen, "2468"));
        assertTrue(screen.isFinishing());
        assertEquals("2468", lock.getString("Key", null));
        assertTrue(lock.getBoolean("isOpen", false));
    }

    @Test
    public void clearTakesTheRightCodeOnly() {
        lockWith("1234");
        Activity_lock_setting settings = open(Activity_lock_setting.class, new Intent());
        Activity_lock screen = open(Activity_lock.class, tap(settings, R.id.lockset_button_close));
        // Choosing clear closes the settings screen at once.
        assertTrue(settings.isFinishing());
        assertEquals("密码错误，请重新输入", type(screen, "4321"));
        // A wrong code leaves the lock on.
        assertTrue(lock.getBoolean("isOpen", false));
        assertEquals("清除密码成功", type(screen, "1234"));
        assertFalse(lock.getBoolean("isOpen", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dotsFollowTheDigitsAndBackspaceRemovesTheLast() {
        Activity_lock screen = open(Activity_lock.class, new Intent());
        assertEquals("0000", dots(screen));
        type(screen, "12");
        assertEquals("1100", dots(screen));
        // lock_button_num_r removes the last digit. On an empty entry, the extra third tap leaves
        // all four dots empty.
        tap(screen, R.id.lock_button_num_r);
        assertEquals("1000", dots(screen));
        tap(screen, R.id.lock_button_num_r);
        tap(screen, R.id.lock_button_num_r);
        assertEquals("0000", dots(screen));
        type(screen, "987");
        assertEquals("1110", dots(screen));
        // The fourth digit completes the entry: it is taken and the dots empty.
        assertEquals("再次输入密码", type(screen, "6"));
        assertEquals("0000", dots(screen));
        // The first entry was 9876, so typing it again confirms and stores it.
        assertEquals("添加密码成功", type(screen, "9876"));
        assertEquals("9876", lock.getString("Key", null));
    }
}
