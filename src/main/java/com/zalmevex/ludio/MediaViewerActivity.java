/*
 * Shows the .mp4 files from the download folder in a two-column grid, newest first, under a banner
 * ad. If the folder listing comes back null or empty, a "no files" view is shown instead. onCreate
 * binds the views and sets the grid layout, then calls fetch_files once to build FileViewModel
 * items from FileManager's listing and attach a FileViewAdapter. The home button just triggers the
 * normal back navigation.
 */
package com.zalmevex.ludio;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalmevex.ludio.recycle.adapters.FileViewAdapter;
import com.zalmevex.ludio.recycle.models.FileViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaViewerActivity extends AppCompatActivity {

    private RecyclerView _filesList;
    private View _no_files_found;
    private FileViewAdapter _fileViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);

        AdView adView = findViewById(R.id.bannerAD);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        _no_files_found = findViewById(R.id.no_files_found);

        _filesList = findViewById(R.id.filesList);
        // Span count 2 puts two items in each row, so five videos fill three rows with the last
        // row half full.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        _filesList.setLayoutManager(layoutManager);

        fetch_files();

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Each call resets both views to the "has files" state before deciding. Only a null or
     * zero-length listing switches to the "no files" view. A folder holding only non-.mp4 files
     * passes that check, so the grid is shown with zero items.
     */
    private void fetch_files() {
        _filesList.setVisibility(View.VISIBLE);
        _no_files_found.setVisibility(View.GONE);
        List<FileViewModel> files = new ArrayList<>();
        File[] fileList = FileManager.ListFiles(FileManager.GetDownloadPath());
        if(fileList == null || fileList.length == 0){
            _no_files_found.setVisibility(View.VISIBLE);
            _filesList.setVisibility(View.GONE);
            return;
        }

        // Newest first by modification time. Files with equal timestamps keep the listing's order.
        Arrays.sort(fileList, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        for (final File file : fileList) {

            // The suffix test is case-sensitive and runs on the full path, so "clip.mp4" is kept
            // while "clip.MP4" and "clip.mp4.part" are skipped.
            if (!file.getPath().endsWith(".mp4")) {
                continue;
            }

            FileViewModel model = new FileViewModel();
            model.setFileName(file.getName());
            model.setPath(file.getPath());
            files.add(model);
        }
        // A new adapter is built on every call, replacing any previous one, rather than updating a
        // list in place.
        _fileViewAdapter = new FileViewAdapter(this, files);
        _fileViewAdapter.setHasStableIds(true);
        _filesList.setAdapter(_fileViewAdapter);
    }
}
