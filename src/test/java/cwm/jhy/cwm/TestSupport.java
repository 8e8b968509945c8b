package cwm.jhy.cwm;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import app.book.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import record.RecordDatabase;
import sensitive.SensitiveWordStore;

/** Waits for the app's worker threads, which post their screen updates to the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The word and record stores keep a static handle and a folder fixed at first use, so each
     * test starts them afresh: closed, and their files removed.
     */
    static void resetStores() throws Exception {
        reset(SensitiveWordStore.class, "sensitiveDir", "words.db");
        reset(RecordDatabase.class, "recordDir", "record.db");
        Activity_all_main.bookList.clear();
    }

    /** A later start of this version: fresh stores, no new-version notice, the book folder made. */
    static void laterStart() throws Exception {
        resetStores();
        RuntimeEnvironment.getApplication().getSharedPreferences("Verb", 0).edit()
                .putString("Verb", "1.2.0").commit();
        new File(StoragePaths.bookDir()).mkdirs();
    }

    /** The main screen, started, with its shelf loaded. */
    static Activity_all_main startMain() {
        Activity_all_main main = Robolectric.buildActivity(Activity_all_main.class).setup().get();
        waitLoaded(main);
        return main;
    }

    static void waitLoaded(Activity_all_main main) {
        SwipeRefreshLayout refresh = main.findViewById(R.id.allmain_book_refresh);
        waitFor(() -> !refresh.isRefreshing());
    }

    private static void reset(Class<?> store, String dirField, String file) throws Exception {
        Field field = store.getDeclaredField("database");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
        if (db != null)
            db.close();
        field.set(null, null);
        Field dir = store.getDeclaredField(dirField);
        dir.setAccessible(true);
        new File((String) dir.get(null), file).delete();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
