/*
 * Starts TestActivity under Robolectric, waits until its VideoPlayer plays a registered URL, then
 * fires the surface callbacks by hand and checks that the player recorded took that surface
 * holder.
 */
package com.zalmevex.ludio;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmevex.ludio.ui.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void playsTheSampleVideo() throws Exception {
        // Registers the URL with a 5000 ms duration so the host MediaPlayer can open it and
        // prepare at once.
        TestSupport.addMedia("https://media.example/videos/sample.mp4", 5_000);
        MediaPlayer[] mediaPlayer = new MediaPlayer[1];
        // The one-element array lets the lambda store each MediaPlayer as it is created, so the
        // last created is checked.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer[0] = created);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        VideoPlayer player = activity.findViewById(R.id.player);
        TestSupport.waitFor("playback", player::isPlaying);

        // The video was loaded before the surface existed; the picture goes to it once it does.
        SurfaceView surfaceView = activity.findViewById(R.id.videoView);
        SurfaceHolder holder = surfaceView.getHolder();
        // Calls surfaceCreated on every registered callback, as the framework would once the
        // surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads MediaPlayer's private holder field to confirm the picture was pointed at this
        // exact holder.
        assertSame(holder, ReflectionHelpers.getField(mediaPlayer[0], "mSurfaceHolder"));
    }
}
