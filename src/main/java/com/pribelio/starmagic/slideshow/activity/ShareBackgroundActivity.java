package com.pribelio.starmagic.slideshow.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.tool.ToastHelperV2;

import java.io.File;

/**
 * Hands a file exported in the background ("path") to the app its share channel names: the chosen
 * app ("paramResolveInfo"), WeChat (2), LINE (8), WhatsApp (9), a message (10), none (15), else
 * the system chooser; it shows the path and can share again.
 */
public class ShareBackgroundActivity extends BaseActivity {
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_background);
        path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.tv_share_path)).setText(getString(R.string.file_path) + path);
        findViewById(R.id.bt_share_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        share();
    }

    private void share() {
        // The channel is read again on each call, so "share again" reaches the same target.
        int channel = getIntent().getIntExtra("shareChannel", 0);
        // Without a path, or on channel 15, nothing is sent, but the path line is still shown.
        if (path == null || channel == 15) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/*");
        // getUriForFile throws IllegalArgumentException when the path lies outside the roots this
        // app's provider declares.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ResolveInfo info = getIntent().getParcelableExtra("paramResolveInfo");
        // A chosen app takes precedence over the channel number.
        if (info != null) {
            send.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        } else if (channel == 2) {
            send.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        } else if (channel == 8) {
            send.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
        } else if (channel == 9) {
            send.setClassName("com.whatsapp", "com.whatsapp.ContactPicker");
        } else if (channel == 10) {
            // Channel 10 sets no component, so it still goes through the chooser.
            send.putExtra("body", getString(R.string.send_to_friend_sms));
        }
        // A fixed target that is not installed throws ActivityNotFoundException, handled below
        // with a toast.
        if (send.getComponent() == null) {
            send = Intent.createChooser(send, null);
        }
        try {
            startActivity(send);
        } catch (ActivityNotFoundException e) {
            ToastHelperV2.showResId(R.string.share_info_error);
        }
    }
}
