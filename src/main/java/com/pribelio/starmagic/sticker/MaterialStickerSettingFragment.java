/*
 * Shows a grid of downloaded materials and loads them once per view, the first time the fragment
 * becomes visible to the user. setUserVisibleHint starts loadMaterials, which queries the download
 * database on a new worker thread. The callback posts its result back through handler, where the
 * list goes into the adapter and the no-data view is shown or hidden. The loadStarted flag is
 * shared between the lifecycle callbacks: it is set when a load begins and cleared in onAttach and
 * onDestroyView, so a recreated view loads again.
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
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.StickerSettingAdapter;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression allows the constructor that takes a context and position. When the
 * framework re-creates the fragment through the no-arg constructor, context and activity are set
 * in onAttach instead.
 */
@SuppressLint("ValidFragment")
public class MaterialStickerSettingFragment extends Fragment implements AdapterView.OnItemClickListener, MessageListener {

    private Context context;
    private Activity activity;
    private SuperHeaderGridview gridView;
    private RelativeLayout noDataView;
    private StickerSettingAdapter adapter;
    private LoadingDialog loadingDialog = null;
    private int position;
    List<MusicMaterial> materials = new ArrayList<>();
    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment. It
     * handles no messages itself and only receives runnables posted from the loader thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
            }
        }
    };
    /**
     * Stops the materials from loading more than once per attach or view. It becomes true when a
     * load starts.
     */
    private boolean loadStarted;

    public MaterialStickerSettingFragment(){

    }

    /**
     * position is used here only in log output. The cast requires context to be an Activity,
     * otherwise construction throws ClassCastException.
     */
    public MaterialStickerSettingFragment(Context context, int position) {
        Logger.logInfo("MaterialStickerFragment",position+"===>initFragment");
        this.context = context;
        this.activity = (Activity) context;
        this.position = position;
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialStickerFragment",position+"===>onAttach");
        this.activity = activity;
        this.context = activity;
        // Reset on each attach so that the next visible hint after reattaching loads again.
        this.loadStarted = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialStickerFragment",position+"===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialStickerFragment",position+"===>onDestroyView");
        // Clearing the flag lets the next visible hint reload into the adapter built for the new
        // view by initView.
        loadStarted = false;
        if (this.adapter != null) {
            this.adapter.clearCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialStickerFragment",position+"===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment",position+"===>onCreateView");
        // Falls back first to the host activity and then to the application instance, so initView
        // and the adapter get a non-null context.
        if (this.context == null) {
            this.context = getActivity();
        }
        if (this.context == null) {
            this.context = VideoEditorApplication.getInstance();
        }
        View contextView = inflater.inflate(R.layout.fragment_material_theme_setting, container, false);
        initView(contextView);
        return contextView;
    }

    public void initView(View view) {
        gridView =  view.findViewById(R.id.listview_material_setting);
        gridView.getSwipeToRefresh().setEnabled(false);
        gridView.getList().setSelector(R.drawable.listview_select);

        noDataView =  view.findViewById(R.id.rl_nodata_material_setting);

        // The adapter wraps the current materials list. Later loads swap the items in through
        // setItems instead of building a new adapter.
        adapter = new StickerSettingAdapter(context, materials,5);
        gridView.setAdapter(adapter);

        // The dialog can be cancelled with back but not by touching outside it.
        this.loadingDialog = LoadingDialog.create(this.context);
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment",position+"===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialStickerFragment",position+"===>setUserVisibleHint="+isVisibleToUser);
        // A pager can call this before the fragment is attached. The context check skips loading
        // until then, and loadStarted limits the load to one per attach or view.
        if (isVisibleToUser && !loadStarted&&context!=null) {
            loadStarted = true;
            // Loading needs a host activity. If none is available the method returns here, and
            // loadStarted stays true.
            if (activity == null) {
                if(getActivity()==null) return;
                activity = getActivity();
            }
            loadMaterials(new AudioRepository.DataCallback() {
                @Override
                public void onSuccess(final Object data) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast assumes context is an Activity. The dialog is dismissed
                            // only while that activity is not finishing and the dialog is showing.
                            if (context != null && !((Activity) context).isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            // If the loaded list is null, the field becomes null but the adapter
                            // keeps its old items.
                            materials = (List<MusicMaterial>) data;

                            if (materials != null && adapter != null) {
                                adapter.setItems(materials);
                            }

                            // The placeholder depends on the adapter's count, so an empty list
                            // shows it the same way a missing adapter does.
                            if (adapter == null || adapter.getCount() == 0) {
                                noDataView.setVisibility(View.VISIBLE);
                            } else {
                                noDataView.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null && !((Activity) context).isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            // After a failure the adapter keeps whatever it already held, so the
                            // placeholder shows only if nothing was loaded before.
                            if (adapter == null || adapter.getCount() == 0) {
                                noDataView.setVisibility(View.VISIBLE);
                            } else {
                                noDataView.setVisibility(View.GONE);
                            }

                            ToastHelperV2.showWithDuration(message, -1,1);
                        }
                    });
                }
            });
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Each call starts a new thread, and both callback methods run on that thread, which is why
     * the caller posts to handler. A null query result is reported through onFailed with "error",
     * while an empty list still goes to onSuccess.
     */
    private void loadMaterials(AudioRepository.DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MusicMaterial> items = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(1);
                if (items != null) {
                    callback.onSuccess(items);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are only logged here and nothing else is done with them.
        Logger.logInfo("MaterialStickerFragment","MaterialStickerFragment"+position+"===>onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode);
    }

    @Override
    public void onMessage(MessageEnvelope envelope) {

    }
}
