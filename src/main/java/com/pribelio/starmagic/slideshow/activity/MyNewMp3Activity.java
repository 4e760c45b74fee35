package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.Mp3ListAdapter;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.pribelio.starmagic.util.FileUtil;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The exported MP3 files: the one just exported ("path") first, then those in the output folder,
 * newest first. Rows play, rename, delete through Mp3ListAdapter.
 */
public class MyNewMp3Activity extends BaseActivity implements Mp3ListAdapter.OnEmptyListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_new_mp3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_new_mp3_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<File> files = new ArrayList<File>();
        String path = getIntent().getStringExtra("path");
        // The just-exported file is listed first, if it still exists. The contains check keeps it
        // from appearing twice, but only when its path is written the same way as the folder
        // listing's.
        if (path != null && new File(path).isFile()) {
            files.add(new File(path));
        }
        // listFiles gives null when the folder is missing or unreadable. The list then holds at
        // most the exported file.
        File[] outputFiles = new File(StoragePaths.getOutputDir(3)).listFiles();
        if (outputFiles != null) {
            Arrays.sort(outputFiles, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Comparing b to a gives newest first.
                    return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
                }
            });
            for (File file : outputFiles) {
                // Locale.US keeps the lower-casing independent of the device language.
                if (file.getName().toLowerCase(Locale.US).endsWith(".mp3") && !files.contains(file)) {
                    files.add(file);
                }
            }
        }
        // The adapter shows displayName as the name, duration (s) as the date and modifiedTime (ms)
        // as the length.
        List<ImageDetailInfo> items = new ArrayList<ImageDetailInfo>();
        for (File file : files) {
            ImageDetailInfo info = new ImageDetailInfo();
            info.path = file.getAbsolutePath();
            info.displayName = FileUtil.getFileNameWithoutExtension(info.path);
            // The value is seconds since the epoch: 12345000 ms becomes 12345.
            info.duration = file.lastModified() / 1000;
            info.modifiedTime = Tools.getAudioRealDuration(info.path);
            items.add(info);
        }
        Mp3ListAdapter adapter = new Mp3ListAdapter(this, this);
        adapter.setItems(items);
        ((ListView) findViewById(R.id.lv_mp3)).setAdapter(adapter);
        // The empty text shows at once when there are no files. The adapter also gets this screen
        // as its empty listener.
        if (items.isEmpty()) {
            onEmpty();
        }
    }

    @Override
    public void onEmpty() {
        // This only ever shows the empty text; nothing here hides it again.
        findViewById(R.id.tv_mp3_empty).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
