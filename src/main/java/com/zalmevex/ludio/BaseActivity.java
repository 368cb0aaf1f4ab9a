package com.zalmevex.ludio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings answer "" and false until they have a context.
        SettingsManager.setContext(getApplicationContext());
    }
}
