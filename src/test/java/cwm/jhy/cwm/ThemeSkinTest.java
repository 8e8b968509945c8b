/*
 * Checks the theme colour and skin settings of the more page on the main screen. A colour is
 * chosen from a palette dialog, whose entry is found by its text colour, or from a colour picker
 * reached through the same dialog. The chosen colour shows on the toolbar, on an about screen
 * built afterwards and as a new swatch icon. The skin switch and background dialog swap the root
 * layout's background between built-in skins and a picked picture, which is copied into the app
 * folder and comes back when the skin is switched on again.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;

import ColorPicker.ColorPickerView;
import app.book.StoragePaths;

/** Job 8: theme colour and skin from the more page. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSkinTest {

    @Before
    public void setUp() throws Exception {
        // laterStart resets the stores, stores the current version so no notice opens, and makes
        // the book folder.
        TestSupport.laterStart();
    }

    /**
     * Depth-first search for the first TextView whose current text colour equals color; null if
     * none, so a missing palette entry fails at the click that follows.
     */
    private static TextView withTextColor(View v, int color) {
        if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == color)
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withTextColor(((ViewGroup) v).getChildAt(i), color);
                if (t != null)
                    return t;
            }
        return null;
    }

    private static int color(View v) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void paletteAndPickerSetTheThemeColourOnEveryScreen() {
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        TextView swatch = main.findViewById(R.id.allmain_more_button_theme_color);
        // The right-hand compound drawable is the swatch icon; after a choice it is expected to be
        // a different object.
        Drawable before = swatch.getCompoundDrawables()[2];

        swatch.performClick();
        withTextColor(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0xFF2196F3).performClick();
        assertEquals(0xFF2196F3, color(main.findViewById(R.id.allmain_toolbar)));
        assertNotSame(before, swatch.getCompoundDrawables()[2]);
        // A screen built after the choice shows the colour, so it is stored and not held by the
        // main screen alone.
        Activity_about_app about = Robolectric.buildActivity(Activity_about_app.class).setup().get();
        assertEquals(0xFF2196F3, color(about.findViewById(R.id.about_toolbar)));

        swatch.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_change_dialog_selfcolor).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView colors = picker.findViewById(R.id.dialog_colorpicker_set);
        // The picker has no size until it is laid out; 240 by 160 gives the touch a place inside
        // it.
        colors.layout(0, 0, 240, 160);
        colors.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // top left: red
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFFF0000, color(main.findViewById(R.id.allmain_toolbar)));
    }

    @Test
    public void skinSwitchAndSkinChoicesChangeTheBackground() throws Exception {
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        View root = main.findViewById(R.id.allmain_rootlayout);
        View skin = main.findViewById(R.id.allmain_more_button_skin);

        skin.performClick();
        // The first switch click turns the skin on with the first built-in background.
        assertEquals(R.drawable.background_skin1, shadowOf(root.getBackground()).getCreatedFromResId());
        main.findViewById(R.id.allmain_more_button_theme_background).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_backgroundchange_dialog_skin2).performClick();
        assertEquals(R.drawable.background_skin2, shadowOf(root.getBackground()).getCreatedFromResId());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.allmain_more_button_theme_background).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_backgroundchange_dialog_self).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Request code the background pick is expected to use.
        assertEquals(50, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked picture is copied as background.png into the app folder, and the root shows
        // it as a bitmap.
        assertTrue(new File(StoragePaths.cwmDir() + "background.png").exists());
        assertTrue(root.getBackground() instanceof BitmapDrawable);

        skin.performClick(); // off
        // Switching off stores false under IsSkin in the ThemeColor preferences and drops the
        // picture from the root.
        assertFalse(main.getSharedPreferences("ThemeColor", 0).getBoolean("IsSkin", true));
        assertFalse(root.getBackground() instanceof BitmapDrawable);
        skin.performClick(); // on again: the picture comes back
        assertTrue(root.getBackground() instanceof BitmapDrawable);
    }
}
