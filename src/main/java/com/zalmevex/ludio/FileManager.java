package com.zalmevex.ludio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class FileManager {
    private static final int WRITE_PERMISSION_REQUEST = 1;

    /**
     * The folder downloads are written to, under the public Downloads directory of the external
     * storage (which the FileProvider's external-path shares).
     */
    public static String GetDownloadPath(){
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/Ludio").getPath();
    }

    /**
     * The folder's files, or null when the folder is missing.
     */
    public static File[] ListFiles(String path){
        return new File(path).listFiles();
    }

    /**
     * True when writing is granted. Otherwise the permission is asked for and false is returned.
     */
    public static boolean checkWritePermission(AppCompatActivity activity){
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST);
        return false;
    }
}
