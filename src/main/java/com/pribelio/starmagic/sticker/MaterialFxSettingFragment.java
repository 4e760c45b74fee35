/*
 * Lists the effect materials already downloaded to the device, read from the download database
 * rather than the network. The first time the page becomes visible after attach or after view
 * creation, setUserVisibleHint starts loadFxMaterials on a worker thread. Its callback posts to
 * the handler, which builds a new MaterialAdapter on the list or shows the no-data view. The
 * loaded flag makes this happen once per view, and onDestroyView clears the flag and the adapter's
 * cache so the next visible view reloads.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialAdapter;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MaterialFxSettingFragment extends Fragment implements MessageListener {
    private RelativeLayout noDataView;
    private SuperHeaderGridview gridView;
    private LoadingDialog loadingDialog = null;
    private int type;
    private Activity activity;
    private Context context;
    private boolean loaded;
    private MaterialAdapter adapter;
    /**
     * Replaced by the loaded list on each successful load.
     */
    List<MusicMaterial> fxMaterials = new ArrayList<MusicMaterial>();

    /**
     * handleMessage acts on no message; the handler is used only through post, to run callback
     * results on the thread that created the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
    /**
     * Used when the system recreates the fragment; type then stays 0, and context and activity
     * come from onAttach.
     */
    public MaterialFxSettingFragment() {
        super();
    }
    /**
     * Stores the context and type directly, so a fragment the system recreates does not have them;
     * the context must be an Activity.
     */
    public MaterialFxSettingFragment(Context context, int type) {
        super();
        Logger.logInfo("MaterialStickerFragment", type
                + "===>initFragment");
        this.context = context;
        this.activity = (Activity) context;
        this.type = type;
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onAttach");
        this.activity = activity;
        context = this.activity;
        // Reset on attach and on view destruction, so the next time the page becomes visible the
        // fxMaterials load again.
        loaded = false;
        super.onAttach(activity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onDestroyView");
        loaded = false;
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onCreateView");
        // Falls back to the host activity and then to the application, so initViews always has a
        // context for the loading dialog.
        if (this.context == null) {
            context = getActivity();
        }
        if (this.context == null) {
            context = VideoEditorApplication.getInstance();
        }
        View root = inflater.inflate(
                R.layout.fragment_material_theme_setting, container, false);
        initViews(root);
        return root;
    }

    public void initViews(View root) {
        gridView = (SuperHeaderGridview) root.findViewById(R.id.listview_material_setting);

        // Pull-to-refresh is turned off; the list reloads only through setUserVisibleHint.
        gridView.getSwipeToRefresh().setEnabled(false);
        gridView.getList().setSelector(R.drawable.listview_select);

        noDataView = (RelativeLayout) root.findViewById(R.id.rl_nodata_material_setting);
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment", type
                + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialStickerFragment", type
                + "===>setUserVisibleHint=" + isVisibleToUser);

        if (isVisibleToUser) {
            // loaded is set before the load starts, so visibility changes during a slow query do
            // not start a second load. A null context, as before attach for a fragment built with
            // the no-arg constructor, skips loading and leaves loaded false.
            if (!loaded && context != null) {
                loaded = true;
                if (activity == null) {
                    if (getActivity() != null) {
                        activity = getActivity();
                    } else {
                        // Returns with loaded already true and without calling super, so no load
                        // happens until onAttach or onDestroyView clears the flag.
                        return;
                    }
                }

                loadFxMaterials(new AudioRepository.DataCallback() {
                    @Override
                    public void onSuccess(final Object data) {
                        // The callback runs on the worker thread, so view work is posted to the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null && !((Activity) context).isFinishing()
                                        && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // The data is the list that loadFxMaterials passed; the adapter is
                                // rebuilt on it each time rather than updated.
                                fxMaterials = (List<MusicMaterial>) data;

                                adapter = new MaterialAdapter(context, fxMaterials, 2);
                                gridView.setAdapter(adapter);

                                // An empty list from the database shows the no-data view.
                                if (adapter == null || adapter.getCount() == 0) {
                                    noDataView.setVisibility(View.VISIBLE);
                                } else {
                                    noDataView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String errorMsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null && !((Activity) context).isFinishing()
                                        && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // A failed load keeps any list already shown and reveals the
                                // no-data view only when nothing is listed.
                                if (adapter != null && adapter.getCount() != 0) {
                                    noDataView.setVisibility(View.GONE);
                                } else {
                                    noDataView.setVisibility(View.VISIBLE);
                                }
                                ToastHelperV2.showWithDuration(errorMsg, -1, 1);
                            }
                        });
                    }
                });

            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Queries downloaded materials of type 10 off the main thread. A null result reports failure
     * with the text error, while an empty list counts as success.
     */
    private void loadFxMaterials(final AudioRepository.DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MusicMaterial> musicMaterials = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(10);
                if (musicMaterials != null) {
                    callback.onSuccess(musicMaterials);
                } else {
                    callback.onFailed("error");
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only logs; super.onActivityResult is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("MaterialStickerFragment", "MaterialStickerFragment" + type + "===>onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode);
    }

    @Override
    public void onMessage(MessageEnvelope envelope) {

    }
}
