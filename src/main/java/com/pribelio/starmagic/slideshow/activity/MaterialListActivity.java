package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialAudioAdapter;
import com.pribelio.starmagic.adapter.MaterialListViewAdapter;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.download.LocalMaterialStore;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.network.ApiClient;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * The materials of one FX, music or sound effect category of the store (extras "material_type"
 * FX, MUSIC or SOUND, "category_type" the category's id, "categoryTitle", "pushOpen",
 * "is_show_add_icon"), fetched with the store's material-list request for that category and shown
 * through MaterialListViewAdapter (FX) or MaterialAudioAdapter (music and sound), which download
 * them. With is_show_add_icon 1 a downloaded material is added to the calling screen: an FX by its
 * id ("apply_new_material_id"), an audio by its file path ("extra_data", result 1, as the audio
 * picker reads it).
 */
public class MaterialListActivity extends BaseActivity implements MaterialDownloadListener, MaterialAudioAdapter.OnMaterialActionListener {
    /**
     * These values are both the "material_type" extras and the materialType the server request
     * sends. A missing extra gives FX.
     */
    public static final int SOUND = 4, MUSIC = 7, FX = 10;

    private int materialType;
    private BaseAdapter adapter;
    private MaterialListViewAdapter fxAdapter;
    private MaterialAudioAdapter audioAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);
        Intent intent = getIntent();
        materialType = intent.getIntExtra("material_type", FX);
        // 1 shows the add icon and returns a picked material. The value is passed unchanged to the
        // adapters.
        int mode = intent.getIntExtra("is_show_add_icon", 0);
        boolean pushOpen = intent.getBooleanExtra("pushOpen", false);
        ((TextView) findViewById(R.id.tv_material_list_title)).setText(intent.getStringExtra("categoryTitle"));
        GridView grid = (GridView) findViewById(R.id.gv_material_list);
        if (materialType == FX) {
            grid.setNumColumns(2);
            // adapter is whichever list is in use. Exactly one of fxAdapter and audioAdapter is
            // set, and the callbacks branch on which one.
            adapter = fxAdapter = new MaterialListViewAdapter(getLayoutInflater(), this, null, pushOpen, mode);
        } else {
            adapter = audioAdapter = new MaterialAudioAdapter(this, pushOpen, mode, new LocalMaterialStore(this), this);
        }
        grid.setAdapter(adapter);
        loadMaterials(intent.getIntExtra("category_type", 0));
    }

    private void loadMaterials(int categoryId) {
        // For example, music category 3 requests
        // "...getMaterialList&lang=<language>&osType=1&materialType=7&categoryId=3".
        String url = ConfigServer.getMaterialUrl() + "getMaterialList&lang=" + VideoEditorApplication.language
                + "&osType=1&materialType=" + materialType + "&categoryId=" + categoryId;
        ApiClient.fetch(url, new AudioRepository.DataCallback() {
            @Override
            public void onSuccess(Object result) {
                final MusicCategory category = new Gson().fromJson((String) result, MusicCategory.class);
                // Icons come as paths under the category's title, the server's file address.
                for (MusicMaterial material : category.getMusics()) {
                    // Each load prefixes the genre once: title "T/" and genre "a.png" become
                    // "T/a.png". Running this twice on the same objects would prefix the title
                    // again.
                    material.setGenre(category.getTitle() + material.getGenre());
                }
                // The adapters are changed only on the UI thread, so the update is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fxAdapter != null) {
                            fxAdapter.addMaterials(category.getMusics(), true);
                        } else {
                            audioAdapter.appendList(category.getMusics(), true);
                        }
                        showEmpty();
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch leaves the list as it was. The empty text then shows if
                        // nothing was loaded.
                        showEmpty();
                    }
                });
            }
        });
    }

    private void showEmpty() {
        findViewById(R.id.tv_material_list_empty).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // There is one download listener for the whole app. The screen in front takes it on each
        // resume, so download progress redraws this list.
        VideoEditorApplication.getInstance().downloadListener = this;
        // Downloads that ended while another screen was in front are shown on return.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioAdapter != null) {
            // Any preview playing stops when the screen leaves the front.
            audioAdapter.stopPlaying();
        }
    }

    /** A downloaded music or sound effect "added": its file goes back to the caller. */
    @Override
    public void onMaterialAction(MaterialAudioAdapter adapter, MusicMaterial material) {
        // Music returns its music path and sound effects return their audio path, on result 1,
        // which the audio picker reads.
        setResult(1, new Intent().putExtra("extra_data", materialType == MUSIC ? material.getMusicPath() : material.getAudioPath()));
        finish();
    }

    @Override
    public void onDownloadError(Exception error, String message, Object task) {
        refresh();
    }

    @Override
    public void onDownloadFinish(Object task) {
        refresh();
    }

    @Override
    public void onDownloadStart(Object task) {
        refresh();
    }

    private void refresh() {
        // Download callbacks only post the redraw, so the list is changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
