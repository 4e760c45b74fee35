package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pribelio.starmagic.R;

/**
 * The home screen: one button for each top-level screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
