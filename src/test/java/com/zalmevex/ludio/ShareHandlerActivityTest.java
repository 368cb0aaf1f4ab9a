/*
 * Tests the share screen. A shared page link is fetched from a local server, the video links found
 * in it are listed, and the first plays; tapping a row switches the source. It also checks that
 * play, pause and seek work, that a missing or bad link finishes with a toast, and that
 * SettingsManager stores values in the private settings preferences. The page holds both links
 * escaped as pages do. ShadowMediaPlayer's create listener keeps the latest MediaPlayer so its
 * state can be read.
 */
package com.zalmevex.ludio;

import static com.zalmevex.ludio.TestSupport.addMedia;
import static com.zalmevex.ludio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zalmevex.ludio.ui.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareHandlerActivityTest {
    private static final String VIDEO_1 = "http://media.example/videos/one.mp4?token=a1&b=2";
    private static final String VIDEO_2 = "http://media.example/videos/two.mp4?token=b2&c=3";
    // Pages escape '&' in attributes and scripts.
    private static final String PAGE = "<html><body><a href=\"http://media.example/videos/one.mp4?token=a1&amp;b=2\">one</a>"
            + "<script>var src = \"http://media.example/videos/two.mp4?token=b2\\u0026c=3\";</script></body></html>";

    private HttpServer server;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve("/page", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Durations of 90 000 ms and 3 725 000 ms; 90 s shows as 01:30, and 3725 s is 1 h 2 min 5
        // s, shown as 01:02:05.
        addMedia(VIDEO_1, 90_000);
        addMedia(VIDEO_2, 3_725_000);
        // Holds each MediaPlayer as it is created, so the field is always the most recently
        // created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Opens the share screen for an ACTION_SEND of plain text; a null text leaves EXTRA_TEXT out.
     * DownloadTest reuses it.
     */
    static ShareHandlerActivity share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(ShareHandlerActivity.class, intent).setup().get();
    }

    private static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.label)).getText().toString();
    }

    private String dataSource() {
        // The tracked player's data source as a string, compared with DataSource.toDataSource of a
        // link.
        return shadowOf(player).getDataSource().toString();
    }

    @Test
    public void sharedPageListsItsVideosAndPlaysTheFirst() throws Exception {
        ShareHandlerActivity activity = share(TestSupport.url(server, "/page"));
        RecyclerView list = activity.findViewById(R.id.video_item_recycler);
        VideoPlayer videoPlayer = activity.findViewById(R.id.video_player);

        // Two rows labelled by position appear once the page is read; the loading spinner then
        // hides, and the player shows with the first link as its source.
        waitFor("the video rows", () -> list.getChildCount() == 2);
        assertEquals("Video 1", label(list, 0));
        assertEquals("Video 2", label(list, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.video_loading_progress).getVisibility());
        assertEquals(View.VISIBLE, videoPlayer.getVisibility());
        assertEquals(DataSource.toDataSource(VIDEO_1).toString(), dataSource());
        waitFor("playback", videoPlayer::isPlaying);

        // Another row is selected alone and its link is loaded.
        list.getChildAt(1).performClick();
        // A tap on play while the new source prepares does nothing.
        activity.findViewById(R.id.play_btn).performClick();
        assertFalse(videoPlayer.isPlaying());
        // The second link becomes the source, only its row is selected, and it plays; its length
        // label has hours because 3725 s is over an hour.
        waitFor("the second video", () -> dataSource().equals(DataSource.toDataSource(VIDEO_2).toString()));
        waitFor("the rows to rebind", () -> list.getChildAt(1).isSelected());
        assertFalse(list.getChildAt(0).isSelected());
        waitFor("playback of the second video", videoPlayer::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals("01:02:05", ((TextView) activity.findViewById(R.id.video_length_label)).getText().toString());
    }

    @Test
    public void playerControlsPlayPauseAndSeek() throws Exception {
        ShareHandlerActivity activity = share(TestSupport.url(server, "/page"));
        VideoPlayer videoPlayer = activity.findViewById(R.id.video_player);
        waitFor("playback", videoPlayer::isPlaying);

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // 90 000 ms gives 01:30 and a seek bar max of 90, so the bar counts seconds.
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.video_length_label)).getText().toString());
        assertEquals(90, seekBar.getMax());
        assertTrue(player.isPlaying());

        View playButton = activity.findViewById(R.id.play_btn);
        // Each press toggles playback and swaps the button background between the play and pause
        // drawables.
        playButton.performClick();
        assertFalse(videoPlayer.isPlaying());
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, shadowOf(playButton.getBackground()).getCreatedFromResId());
        playButton.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_baseline_pause_24, shadowOf(playButton.getBackground()).getCreatedFromResId());

        // A user's move of the bar (here by key) seeks the player and moves the position label.
        shadowOf(Looper.getMainLooper()).idle();
        // A key press moves the bar; its progress in seconds must then equal the player's position
        // divided by 1000, and the label shows it as 00:ss.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int seconds = seekBar.getProgress();
        assertTrue(seconds > 0);
        waitFor("the seek", () -> player.getCurrentPosition() / 1000 == seconds);
        assertEquals(String.format("00:%02d", seconds),
                ((TextView) activity.findViewById(R.id.current_position_label)).getText().toString());
    }

    @Test
    public void missingOrMalformedLinkFinishesWithToast() {
        // A share with no text and one whose text is not a URL both toast Malformed URL and
        // finish.
        for (String text : new String[]{null, "not a url"}) {
            ShareHandlerActivity activity = share(text);
            assertEquals("Malformed URL", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void settingsAreStoredInPrivateSettingsFile() {
        // A screen is launched before any setting is used, since settings answer empty and false
        // until they have a context.
        share(TestSupport.url(server, "/page"));
        SettingsManager.setString("folder", "Movies");
        SettingsManager.setBoolean("autoplay", true);

        assertEquals("Movies", SettingsManager.getString("folder"));
        assertTrue(SettingsManager.getBoolean("autoplay"));
        // The value is read straight from the private settings SharedPreferences, which shows
        // where SettingsManager stores it.
        assertEquals("Movies", RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE).getString("folder", ""));
    }
}
