/*
 * Opens a screen with one VideoPlayer and loads a fixed sample .mp4 URL into it on creation. An
 * IOException from loadVideo is only printed to the log, and nothing else is shown to the user.
 */
package com.zalmevex.ludio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalmevex.ludio.ui.VideoPlayer;

import java.io.IOException;

public class TestActivity extends AppCompatActivity {
    private static final String VIDEO_URL = "https://media.example/videos/sample.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        VideoPlayer player = findViewById(R.id.player);
        try {
            player.loadVideo(VIDEO_URL);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
