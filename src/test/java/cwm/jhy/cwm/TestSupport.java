package cwm.jhy.cwm;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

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
