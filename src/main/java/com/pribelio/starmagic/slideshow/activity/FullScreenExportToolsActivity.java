package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.File;

import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * Runs a Tools export (ShareActivity hands on a reverse with its "trim_bundle") on its own screen,
 * then sends the file on by "shareChannel": 1 to My Studio, 15 nowhere, any other to
 * ShareBackgroundActivity with "paramResolveInfo".
 */
public class FullScreenExportToolsActivity extends BaseActivity {
    private Tools exportTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_export_tools);
        final Intent intent = getIntent();
        final int shareChannel = intent.getIntExtra("shareChannel", 0);
        Bundle trim = intent.getBundleExtra("trim_bundle");
        // The caller must send "exporttype" as a numeric string and must send "trim_bundle".
        // Neither has a default here, and a missing one ends onCreate with an exception. The
        // bundle's int fields read 0 when absent, and editType's default is written out as 0.
        exportTools = new Tools(this, Integer.valueOf(intent.getStringExtra("exporttype")), null,
                Tools.buildEditData(this, trim.getInt("editType", 0), trim.getStringArrayList("inputPathList"),
                        trim.getString("outputPath"), trim.getString("outputPath2"), trim.getInt("startTime"),
                        trim.getInt("endTime"), trim.getInt("compressWidth"), trim.getInt("compressHeight"), 0),
                intent.getStringExtra("editor_type"));
        // If Tools could not set up, the screen closes before any callback is set or export is
        // started. onDestroy still runs on the unstarted tools.
        if (!exportTools.initSuccess) {
            ToastHelperV2.showWithDuration(getString(R.string.export_output_faild), -1, 1);
            finish();
            return;
        }
        exportTools.setExportCallback(new Tools.ExportCallback() {
            @Override
            public void onExportComplete(String path, MediaDatabase mediaDatabase) {
                // The file is recorded as an exported video. The MediaScanner is only constructed
                // here and is not kept.
                VideoEditorApplication.getInstance().addExportedVideo(path, false, 0);
                new MediaScanner(FullScreenExportToolsActivity.this, new File(path));
                Intent next = null;
                // Channel 1 opens My Studio told the export succeeded. Channel 15 opens no next
                // screen. Any other channel goes to ShareBackgroundActivity with the ResolveInfo
                // the caller passed.
                if (shareChannel == 1) {
                    next = new Intent(FullScreenExportToolsActivity.this, MyStudioActivity.class);
                    next.putExtra("export2share", true);
                    next.putExtra("exportok", true);
                } else if (shareChannel != 15) {
                    next = new Intent(FullScreenExportToolsActivity.this, ShareBackgroundActivity.class);
                    next.putExtra("paramResolveInfo", (ResolveInfo) intent.getParcelableExtra("paramResolveInfo"));
                }
                if (next != null) {
                    next.putExtra("shareChannel", shareChannel);
                    next.putExtra("path", path);
                    startActivity(next);
                }
                // This screen finishes on every channel, so it leaves the back stack once the file
                // is handed on.
                finish();
            }
        });
        exportTools.startExport(this);
    }

    @Override
    protected void onDestroy() {
        if (exportTools != null) {
            // This runs on every destroy, including a failed init or a finish after export. The
            // export is stopped before release and destroy.
            exportTools.stop();
            exportTools.release();
            exportTools.destroy();
            // A dialog still showing when its activity is destroyed leaks that window, so it is
            // dismissed here.
            if (exportTools.progressDialog != null && exportTools.progressDialog.isShowing()) {
                exportTools.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }
}
