package com.sollebex.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sharing to other apps.
 */
public class ShareUtil {

    /**
     * Offers the picture at path to the apps that take an image; nothing happens for a null path.
     */
    public static void shareImage(Activity activity, String path) {
        if (path == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, "com.sollebex.app.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
