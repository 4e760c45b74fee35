package com.pribelio.starmagic.slideshow.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.model.MusicMaterial;

/**
 * The preview of a store theme (extra "material"): its name and its preview video, played from
 * the material's preview address.
 */
public class ThemeVideoPriviewDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_video_preview);
        // The extra must be present; a missing material throws on the next line.
        MusicMaterial theme = (MusicMaterial) getIntent().getSerializableExtra("material");
        ((TextView) findViewById(R.id.tv_theme_preview_name)).setText(theme.getName());
        VideoView video = (VideoView) findViewById(R.id.vv_theme_preview);
        // getFileName holds the preview address here; when it is empty only the name is shown.
        if (!TextUtils.isEmpty(theme.getFileName())) {
            video.setVideoURI(Uri.parse(theme.getFileName()));
            video.start();
        }
        findViewById(R.id.bt_theme_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
