/*
 * Checks the startup screen's storage permission flow. The screen requests permissions with
 * storage first and opens the main screen 800 ms after storage is granted. It closes with a toast
 * when storage is refused, and opens the lock screen instead when the lock setting is on. Delays
 * are checked by moving the paused main looper forward by set amounts, so the 800 ms mark is
 * tested on both sides.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Builds a result array of count entries, all granted except the first, which takes first;
     * count must be at least 1 or the write to r[0] throws.
     */
    private static int[] results(int first, int count) {
        int[] r = new int[count];
        java.util.Arrays.fill(r, PackageManager.PERMISSION_GRANTED);
        r[0] = first;
        return r;
    }

    @Test
    public void grantedStorageOpensTheBookshelfAfter800ms() {
        Activity_startup startup = Robolectric.buildActivity(Activity_startup.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
        // Takes the permission dialog's start off the queue so the next start read is the screen
        // the app opens.
        shadowOf(startup).getNextStartedActivity(); // the system's permission dialog
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);

        // Only the storage result decides: the others may be refused.
        int[] granted = results(PackageManager.PERMISSION_GRANTED, request.requestedPermissions.length);
        // Refuses the second permission, which needs at least two to have been requested.
        granted[1] = PackageManager.PERMISSION_DENIED;
        startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // At 700 ms nothing has started; the next 100 ms reaches 800 and the main screen starts.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(startup).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(Activity_all_main.class.getName(), next.getComponent().getClassName());
        // Startup finishes itself once it has started the main screen.
        assertTrue(startup.isFinishing());

        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class, next).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.allmain_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.allmain_booklv).getVisibility());
    }

    @Test
    public void refusedStorageSaysSoAndCloses() {
        Activity_startup startup = Robolectric.buildActivity(Activity_startup.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
        shadowOf(startup).getNextStartedActivity(); // the system's permission dialog
        startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results(PackageManager.PERMISSION_DENIED, request.requestedPermissions.length));
        assertEquals("请求权限失败！您必须允许储存权限！", ShadowToast.getTextOfLatestToast());
        assertTrue(startup.isFinishing());
        // Even a second later, past the 800 ms delay, no screen starts after a refusal.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void lockOnOpensTheLockScreenAtEntry() {
        RuntimeEnvironment.getApplication().getSharedPreferences("safelock", 0).edit()
                .putBoolean("isOpen", true).commit();
        // With storage already granted, no permission result is fed in; after 800 ms the lock
        // screen starts, flagged as the entry lock.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity_startup startup = Robolectric.buildActivity(Activity_startup.class).setup().get();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(Activity_lock.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isEnter", false));
    }
}
