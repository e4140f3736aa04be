package com.torrelin.baselib.share2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.torrelin.baselib.config.GlobalState;

import java.io.File;

/**
 * Content URIs for sharing files with other apps.
 */
public class FileUtil {

    /**
     * A FileProvider URI (authority GlobalState.fileProviderAuthority) for the file, or null when
     * the file does not exist. contentType is not needed for this kind of URI.
     */
    public static Uri getFileUri(Context context, String contentType, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, GlobalState.fileProviderAuthority, file);
        }
        return Uri.fromFile(file);
    }
}
