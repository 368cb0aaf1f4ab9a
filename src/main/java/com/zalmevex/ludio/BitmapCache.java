package com.zalmevex.ludio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps thumbnails as PNG files in the app's cache folder.
 */
public class BitmapCache {
    private static final BitmapCache _instance = new BitmapCache();

    public static BitmapCache getInstance(){
        return _instance;
    }

    private BitmapCache(){}

    /**
     * Returns the saved file's Uri, or null when there is no bitmap or it cannot be written.
     */
    public Uri save(Context context, String name, Bitmap bitmap){
        if(bitmap == null) return null;
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
