/*
 * Holds one listed file's name, path and thumbnail Uri as plain settable properties; hasImageUri
 * tells whether a thumbnail Uri was set, so a null Uri means the file has none.
 */
package com.zalmevex.ludio.recycle.models;

import android.net.Uri;

public class FileViewModel {
    private String _fileName;
    private String _path;
    private Uri _imageUri;

    public String getFileName(){
        return _fileName;
    }

    public void setFileName(String fileName){
        _fileName = fileName;
    }

    public String getPath(){
        return _path;
    }

    public void setPath(String path){
        _path = path;
    }

    public Uri getImageUri(){
        return _imageUri;
    }

    public void setImageUri(Uri imageUri){
        _imageUri = imageUri;
    }

    public boolean hasImageUri(){
        return _imageUri != null;
    }
}
