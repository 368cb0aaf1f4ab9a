/*
 * Drives the player's Download button end to end against a local HTTP server, checking the start
 * toast, the hidden video list, the progress label and notification, the saved file, and the
 * completed notification's content URI. The server writes half of a fixed body, then waits on the
 * secondHalf latch, so a test can see 50% before letting the rest through. tearDown opens the
 * latch before stopping the server so no handler stays blocked. The error tests use a refused
 * port, a cut body, a file where the folder belongs, a bad scheme or a denied permission.
 */
package com.zalmevex.ludio;

import static com.zalmevex.ludio.TestSupport.notification;
import static com.zalmevex.ludio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalmevex.ludio.ui.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The player's download button, through the share screen that hosts it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300 000 bytes, so the pause falls at 150 000 and DownloadManager's done * 100 / length gives
     * exactly 50.
     */
    private static final byte[] VIDEO = new byte[300_000];

    /**
     * Opened by a test, or by tearDown, to let the server write the second half of the body.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    private HttpServer server;
    private ShareHandlerActivity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // A fixed seed makes the body the same on every run, and the byte-for-byte comparison
        // checks that all of it arrived in order.
        new Random(7).nextBytes(VIDEO);
        // Sends half of the body, then the rest once the test lets it.
        server = TestSupport.serve("/files", exchange -> {
            // The full length is declared up front, so the client's content length is 300 000 and
            // percentages can be worked out from it.
            exchange.sendResponseHeaders(200, VIDEO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(VIDEO, 0, VIDEO.length / 2);
            // Flushing sends the first half out before the wait, so progress can reach 50% while
            // the handler blocks.
            body.flush();
            try {
                // Waits at most ten seconds; when the wait times out the rest is still written.
                secondHalf.await(10, TimeUnit.SECONDS);
                body.write(VIDEO, VIDEO.length / 2, VIDEO.length - VIDEO.length / 2);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        // Writing is granted here, so the permission check passes and downloads start; the last
        // test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder where the tests look for the saved file or expect none.
        folder = new File(FileManager.GetDownloadPath());
        TestSupport.forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets any handler still waiting finish; stop(0) then shuts the
        // server without delay.
        secondHalf.countDown();
        server.stop(0);
    }

    /** Shares a page, then loads the URL into its player and presses Download. */
    private void download(String url) throws Exception {
        // The share screen is opened for a page; the video to download is then loaded straight
        // into its player.
        activity = ShareHandlerActivityTest.share("http://media.example/page");
        VideoPlayer player = activity.findViewById(R.id.video_player);
        TestSupport.addMedia(url, 10_000);
        player.loadVideo(url);
        // Download is pressed only once playback has begun.
        waitFor("the video to prepare", player::isPlaying);
        activity.findViewById(R.id.downloadButton).performClick();
    }

    private int recyclerVisibility() {
        return activity.findViewById(R.id.video_item_recycler).getVisibility();
    }

    private String progressLabel() {
        return ((TextView) activity.findViewById(R.id.download_progress_label)).getText().toString();
    }

    @Test
    public void downloadSavesFileShowsProgressAndNotifies() throws Exception {
        download(TestSupport.url(server, "/files/clip.mp4"));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, recyclerVisibility());

        // The server paused at 150 000 of 300 000 bytes, so the label settles on 50% and the
        // ongoing Downloading notification carries the same progress.
        waitFor("half the file", () -> progressLabel().equals("50%"));
        Notification progress = notification("Downloading");
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // Letting the second half through ends the download; clip.mp4 must match the body exactly,
        // the list comes back, and the progress notification is gone.
        secondHalf.countDown();
        waitFor("the end of the download", () -> "File downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        assertEquals(View.VISIBLE, recyclerVisibility());
        assertNull(notification("Downloading"));

        // The main looper is advanced one second before the completed notification is looked for;
        // its tap intent must open the file through a content URI, not a file path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification done = notification("Download completed");
        assertNotNull(done);
        Uri opened = shadowOf(done.contentIntent).getSavedIntent().getData();
        assertEquals("content", opened.getScheme());
        assertTrue(opened.getPath().endsWith("clip.mp4"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // slow.mp4 stays at 50% until the latch opens, so Stop is pressed mid-download.
        download(TestSupport.url(server, "/files/slow.mp4"));
        waitFor("half the file", () -> progressLabel().equals("50%"));

        activity.findViewById(R.id.stopDownloadButton).performClick();
        // Opening the latch after the stop wakes the read loop, which sees the cancel flag;
        // DownloadManager then deletes the partial file and reports status 2, which brings back
        // the list with no error notification and no success toast.
        secondHalf.countDown();
        waitFor("the cancellation", () -> recyclerVisibility() == View.VISIBLE);
        assertFalse(new File(folder, "slow.mp4").exists());
        assertNull(notification("Downloading"));
        assertNull(notification("Incomplete download !"));
        assertNotEquals("File downloaded", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The shared error path: the given toast shows, an Incomplete download notification replaces
     * the progress one, the list returns, and no clip.mp4 remains, since DownloadManager deletes
     * the file on any nonzero status.
     */
    private void assertDownloadError(String url, String toast) throws Exception {
        download(url);
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(notification("Incomplete download !"));
        assertNull(notification("Downloading"));
        assertEquals(View.VISIBLE, recyclerVisibility());
        assertFalse(new File(folder, "clip.mp4").exists());
    }

    @Test
    public void refusedConnectionReportsConnectionFailed() throws Exception {
        // Binding port 0 gets a free loopback port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused and DownloadManager reports -3.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertDownloadError("http://127.0.0.1:" + port + "/files/clip.mp4", "Connection failed!");
    }

    @Test
    public void bodyCutShortReportsReadError() throws Exception {
        // A raw server announces 100 000 bytes, sends 1000 and closes. Whether the read fails or
        // the stream just ends with done below length, DownloadManager reports -4.
        try (ServerSocket cutter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cutter.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    out.write(new byte[1000]);
                } catch (Exception e) {
                    // the test fails on its own
                }
            }).start();
            assertDownloadError("http://127.0.0.1:" + cutter.getLocalPort() + "/files/clip.mp4", "Error while reading the file");
        }
    }

    @Test
    public void unwritableFolderReportsWriteError() throws Exception {
        // A plain file sits where the download folder belongs, so mkdirs fails and opening
        // clip.mp4 inside it throws, which DownloadManager reports as -5.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        // The latch is opened first so the server handler does not sit waiting after the client
        // gives up.
        secondHalf.countDown();
        assertDownloadError(TestSupport.url(server, "/files/clip.mp4"), "Error while writing file");
    }

    @Test
    public void unparsableUrlFinishesTheActivity() throws Exception {
        // An unknown scheme makes new URL throw, so Download returns -2 and the screen toasts
        // Malformed URL and finishes.
        download("bogus://media.example/clip.mp4");
        assertEquals("Malformed URL", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionNothingStartsAndItIsAskedFor() throws Exception {
        // With writing denied, FileManager.checkWritePermission asks for the permission and
        // returns false, so no download starts and the list stays visible.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download(TestSupport.url(server, "/files/clip.mp4"));

        assertNotEquals("Download Started", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, recyclerVisibility());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
