package app.book;

import android.os.Environment;

public class StoragePaths {
    /**
     * Builds directory paths under external storage; each path ends with a slash, so callers can
     * append file names directly.
     */
    public static String bookDir() {
        return Environment.getExternalStorageDirectory().toString() + "/Android/data/cwm.jhy.cwm.data/book/";
    }

    public static String rootDir() {
        return Environment.getExternalStorageDirectory().toString() + "/";
    }

    public static String cwmDir() {
        return rootDir() + "CWM/";
    }
}
