package com.pribelio.starmagic.slideshow.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pribelio.starmagic.R;

/**
 * The launcher screen: asks for the storage permission and goes on to the home screen.
 */
public class SplashActivity extends AppCompatActivity {
    static final int REQUEST_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.btn_allow_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStorage();
            }
        });
        // With the permission already held, the prompt is skipped and this screen closes at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            goHome();
        } else {
            requestStorage();
        }
    }

    private void requestStorage() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // An interrupted request gives an empty result array, which counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            goHome();
        } else {
            // The denied notice stays until the allow button asks again.
            findViewById(R.id.layout_storage_denied).setVisibility(View.VISIBLE);
        }
    }

    private void goHome() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps back on the home screen from returning to this one.
        finish();
    }
}
