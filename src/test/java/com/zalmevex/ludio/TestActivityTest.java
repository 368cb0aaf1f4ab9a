package com.zalmevex.ludio;

import static org.junit.Assert.assertTrue;

import com.zalmevex.ludio.ui.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void playsTheSampleVideo() throws Exception {
        TestSupport.addMedia("https://media.example/videos/sample.mp4", 5_000);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        VideoPlayer player = activity.findViewById(R.id.player);
        TestSupport.waitFor("playback", player::isPlaying);
    }
}
