package com.pribelio.starmagic.slideshow.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.ImageDetailAdapter;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.media.ClipQuery;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.sticker.EditGuideFragment;
import com.pribelio.starmagic.sticker.EditorChooseFragment;
import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.xvideo.videoeditor.database.MediaDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The clip picker: the device's albums, one tab per load type (EditorChooseFragment); a tapped
 * album (bus key 30) shows its photos and videos, and each one tapped joins the project, as do
 * the files picked in another app (request 1001) and the takes shot with the camera (result 11090).
 * "Next" opens the editor with the project, or, when the editor asked for clips (extra "type" =
 * "output"), gives them back to it; opened by the editor's back ("editor_back"), back leaves for the
 * home screen, the editor closed.
 */
public class EditorChooseActivityTab extends BaseActivity implements MessageListener, AdapterView.OnItemClickListener {
    /** Whether the open picker was asked for clips by the editor (read there on its result). */
    public static boolean fromEditor;
    /** Set by the camera and the editor around clips shot for a project. */
    public static boolean cameraClipAdded;
    public static boolean fromCapture;
    /** Set by the painting screen when it goes back to the editor. */
    public static boolean returnToEditor;

    private static final String[] LOAD_TYPES = {"image/video", "video", "image"};
    private static final int[] FILTERS = {ClipQuery.ALL, ClipQuery.VIDEO, ClipQuery.IMAGE};
    private static final int[] TITLES = {R.string.choose_all, R.string.choose_videos, R.string.choose_photos};

    private String loadType;
    private final List<Integer> tabs = new ArrayList<Integer>();
    private MediaDatabase mediaDatabase;
    private ViewPager pager;
    private StickyGridHeadersGridView albumGrid;
    private ImageDetailAdapter albumAdapter;
    private TextView titleText;
    private TextView countText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_choose);
        Intent intent = getIntent();
        fromEditor = "output".equals(intent.getStringExtra("type"));
        loadType = intent.getStringExtra("load_type") == null ? "image/video" : intent.getStringExtra("load_type");
        final String editorType = intent.getStringExtra("editortype");
        final String bottomShow = intent.getStringExtra("bottom_show") == null ? "true" : intent.getStringExtra("bottom_show");
        mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        if (mediaDatabase == null) {
            mediaDatabase = new MediaDatabase(StoragePaths.getOutputDir(3), StoragePaths.getTempDir());
        }
        for (int i = 0; i < LOAD_TYPES.length; i++) {
            if (loadType.equals("image/video") || loadType.equals(LOAD_TYPES[i])) {
                tabs.add(i);
            }
        }

        loadingDialog = LoadingDialog.create(this);
        titleText = (TextView) findViewById(R.id.tv_choose_title);
        countText = (TextView) findViewById(R.id.tv_choose_count);
        albumGrid = (StickyGridHeadersGridView) findViewById(R.id.gv_choose_album);
        albumGrid.setOnItemClickListener(this);
        findViewById(R.id.bt_choose_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        findViewById(R.id.bt_choose_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(EditorChooseActivityTab.this, CameraActivity.class), 1002);
            }
        });
        pager = (ViewPager) findViewById(R.id.editor_choose_viewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                int tab = tabs.get(position);
                return EditorChooseFragment.newInstance(LOAD_TYPES[tab], FILTERS[tab],
                        editorType == null ? "editor_video" : editorType, bottomShow, false);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[tabs.get(position)]);
            }
        });
        showCount();
        MessageBus.getInstance().addListener(30, this);
        if (savedInstanceState == null && !fromEditor
                && EditGuideFragment.getPageCount(DeviceUtil.getLocaleStringOf(this)) > 0) {
            startActivity(new Intent(this, EditGuideActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBus.getInstance().removeListener(30, this);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Bus key 30: the index of the tapped album in the list of the tab shown. */
    @Override
    public void onMessage(MessageEnvelope envelope) {
        String type = LOAD_TYPES[tabs.get(pager.getCurrentItem())];
        List<EditItem> albums = type.equals("video") ? MainActivity.videoItems
                : type.equals("image") ? MainActivity.imageItems : MainActivity.imageVideoItems;
        EditItem album = albums.get((Integer) envelope.getData());
        albumAdapter = new ImageDetailAdapter(this, album, null);
        albumAdapter.setItems(new ArrayList<ImageDetailInfo>(album.files));
        albumGrid.setAdapter(albumAdapter);
        titleText.setText(album.title);
        albumGrid.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
    }

    /** A photo or video of the album shown joins the project. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageDetailInfo file = albumAdapter.getItemAt(position);
        if (file.height != -1) {
            addClip(file.path);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            ClipData clips = data.getClipData();
            if (clips != null) {
                for (int i = 0; i < clips.getItemCount(); i++) {
                    addUri(clips.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                addUri(data.getData());
            }
        } else if (resultCode == 11090) {
            for (String path : data.getStringArrayListExtra("capture_data_path")) {
                addClip(path);
            }
        }
    }

    private void addUri(Uri uri) {
        String path = FileUtil.getPathFromUri(this, uri);
        if (path != null) {
            addClip(path);
        }
    }

    private void addClip(String path) {
        if (mediaDatabase.addClip(path, loadType, true) != 0) {
            ToastHelperV2.showResId(R.string.choose_clip_refused);
        }
        showCount();
    }

    private void showCount() {
        countText.setText(getString(R.string.choose_clip_count, mediaDatabase.getClipArray().size()));
    }

    private void next() {
        int count = mediaDatabase.getClipArray().size();
        if (count == 0) {
            ToastHelperV2.showResId(R.string.choose_clip_none);
            return;
        }
        if (fromEditor) {
            Intent data = new Intent();
            data.putExtra("serializableImgData", mediaDatabase);
            data.putExtra("isEditorToChooseToEditor", true);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("serializableImgData", mediaDatabase);
            intent.putExtra("load_type", loadType);
            intent.putExtra("is_from_editor_choose", true);
            intent.putExtra("isone_clip", count == 1 ? "true" : "false");
            intent.putExtra("apply_new_theme_id", getIntent().getIntExtra("apply_new_theme_id", 0));
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (albumGrid.getVisibility() == View.VISIBLE) {
            albumGrid.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            titleText.setText(R.string.choose_title);
        } else {
            if (getIntent().getBooleanExtra("editor_back", false)) {
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            super.onBackPressed();
        }
    }
}
