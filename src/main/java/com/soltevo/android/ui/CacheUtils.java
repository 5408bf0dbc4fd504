/*
 * Empties the app's cache directory by walking it depth-first. clearCache guards the call and logs
 * any exception, while deleteRecursively does the deletion and reports whether it succeeded.
 */
package com.soltevo.android.ui;

import android.content.Context;

import java.io.File;

public class CacheUtils {
    public static void clearCache(Context context) {
        try {
            // Get the cache dir
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
            UiUtils.logError("CacheUtils", "Exception while clearing cache: " + e.getMessage());
        }
    }


    /**
     * Stops at the first child that cannot be deleted and returns false, leaving later entries in
     * place. Each directory is deleted after its children, so clearCache removes the cache
     * directory itself too. A plain file passed in is simply deleted.
     */
    public static boolean deleteRecursively(File dir) {
        boolean status = false;

        if (dir != null && dir.isDirectory()) {
            UiUtils.logDebug("CacheUtils", "Examining Cache Dir: " + dir);
            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; i++) {
                File fnow = files[i];

                if (fnow != null && fnow.isDirectory())
                    status = deleteRecursively(fnow);
                else if (fnow != null && !fnow.isDirectory()) {
                    UiUtils.logDebug("CacheUtils", "Deleting Cache File: " + files[i]);
                    status = fnow.delete();
                } else
                    status = false;

                if (!status) {

                    UiUtils.logError("CacheUtils", "Error while deleting cache: " + fnow.getPath());
                    return status;
                }
            }
        }

        status = dir.delete();
        if (!status)
            UiUtils.logError("CacheUtils", "Error while deleting cache dir: " + dir.getPath());

        return status;
    }

}
