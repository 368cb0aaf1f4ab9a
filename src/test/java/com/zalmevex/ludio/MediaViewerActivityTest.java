/*
 * Tests the downloaded-files screen by creating files in the download folder and launching
 * MediaViewerActivity as the launcher activity. It checks which files are listed and in what
 * order, and that a PNG thumbnail is cached only for a video the shadow retriever can decode. It
 * also covers the empty state, opening a file through a readable content URI, and deleting with a
 * confirmation dialog and a media-scanner broadcast, including a delete that fails.
 */
package com.zalmevex.ludio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerActivityTest {
    private File folder;

    @Before
    public void setUp() {
        folder = new File(FileManager.GetDownloadPath());
        folder.mkdirs();
        TestSupport.forgetFileProviderRoots();
    }

    /**
     * Creates an empty file with the given modified time, which the list order is checked against;
     * createNewFile returning false fails the test when the name already exists.
     */
    private File file(String name, long modified) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
        return file;
    }

    private static MediaViewerActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MediaViewerActivity activity = Robolectric.buildActivity(MediaViewerActivity.class, launcher).setup().get();
        // Idling the main looper runs work posted during setup, so rows and thumbnails are in
        // place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.filename)).getText().toString();
    }

    /** The host's retriever answers with a frame for this video. */
    private static void decodable(File video) {
        // Registers a 64 by 48 size, a 2000 ms duration and a frame at 1 000 000 microseconds, one
        // second, for this path; files without this get no frame.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void listsDownloadedVideosNewestFirstWithThumbnails() throws Exception {
        // The three videos are 30, 20 and 10 seconds old and are listed newest first as new,
        // middle, old; notes.txt is the newest file yet is not listed.
        long now = System.currentTimeMillis();
        file("old.mp4", now - 30_000);
        decodable(file("new.mp4", now - 10_000));
        file("middle.mp4", now - 20_000);
        file("notes.txt", now);

        MediaViewerActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.filesList);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("new.mp4", name(list, 0));
        assertEquals("middle.mp4", name(list, 1));
        assertEquals("old.mp4", name(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.no_files_found).getVisibility());

        // Thumbnails are named after the file plus .png, as BitmapCache.save names them; old.mp4
        // has no frame, and save writes nothing for a null bitmap.
        File thumbnail = new File(activity.getCacheDir(), "new.mp4.png");
        assertNotNull(BitmapFactory.decodeFile(thumbnail.getPath()));
        assertFalse(new File(activity.getCacheDir(), "old.mp4.png").exists());
    }

    @Test
    public void filesSharingModificationTimesAreAllListed() throws Exception {
        // Interleaved in name and creation order, so the sort meets equal times among unequal ones.
        for (int i = 0; i < 60; i++) file(String.format("clip%02d.mp4", i), 1_700_000_000_000L - i % 3 * 1000);
        RecyclerView list = launch().findViewById(R.id.filesList);
        // i % 3 gives offsets of 0, 1000 and 2000 ms, so twenty files share each time, and all
        // sixty must still appear.
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyFolderShowsNoFilesFoundAndHomeGoesBack() {
        // With no files the empty message shows and the list is hidden; Home finishes the
        // activity.
        MediaViewerActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_files_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filesList).getVisibility());

        activity.findViewById(R.id.btn_home).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOpensTheVideoAndDeleteRemovesIt() throws Exception {
        File video = file("clip.mp4", System.currentTimeMillis());
        MediaViewerActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.filesList);

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("video/*", opened.getType());
        // A viewer gets a content URI that it may read.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(activity.getContentResolver().openInputStream(opened.getData()));

        // Delete asks first, and only the positive button removes the file; afterwards the row is
        // gone and a scan broadcast names the deleted path.
        list.getChildAt(0).findViewById(R.id.file_delete_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier ones do not matter.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(video.getPath(), scan.getData().getPath());
    }

    @Test
    public void fileThatCannotBeDeletedStays() throws Exception {
        // A folder that is not empty cannot be deleted, even by root.
        File stuck = new File(folder, "stuck.mp4");
        // stuck.mp4 is a directory holding a subfolder, so File.delete fails; the screen then
        // toasts, keeps the row, and starts no activity.
        assertTrue(new File(stuck, "part").mkdirs());
        MediaViewerActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.filesList);

        list.getChildAt(0).findViewById(R.id.file_delete_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to delete the file", ShadowToast.getTextOfLatestToast());
        assertTrue(stuck.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
