/*
 * Shows, in a grid, the downloaded music materials of one fixed type that the download manager's
 * database holds, and loads them the first time the fragment becomes visible. setUserVisibleHint
 * starts loadMaterials, which reads the database on a new thread and reports back through an
 * AudioRepository.DataCallback. Both callback branches post to the handler before touching any
 * view, so the views built by initViews in onCreateView must exist by the time a result arrives.
 * The loaded flag limits this to one read; onAttach and onDestroyView clear it so the next visible
 * hint reads again.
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
 * The lint suppression is needed because the class has a constructor with arguments. When the
 * system recreates the fragment it uses the no-argument constructor, which leaves type at 0 and
 * context and activity unset until onAttach and onCreateView fill them in.
 */
@SuppressLint("ValidFragment")
public class MaterialThemeSettingFragment extends Fragment implements MessageListener {
    private Context context;
    private Activity activity;
    /**
     * Used only in log messages; the database query in loadMaterials uses its own constant.
     */
    private int type;
    /**
     * Set just before the load starts so that repeated visible hints do not read the database
     * again.
     */
    private boolean loaded;

    private LoadingDialog loadingDialog = null;
    /**
     * Replaced as a whole by the list delivered to onSuccess.
     */
    List<MusicMaterial> materials = new ArrayList<>();
    private RelativeLayout noDataView;

    private MaterialAdapter adapter;
    /**
     * Bound to the looper of the thread that creates the fragment; the load callbacks post their
     * view updates through it because they are called on a worker thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                default:
                    break;
            }
        }
    };
    private SuperHeaderGridview gridView;

    public MaterialThemeSettingFragment() {
    }


    /**
     * The context is cast to Activity, so any other kind of Context throws ClassCastException
     * here.
     */
    public MaterialThemeSettingFragment(Context context, int type) {
        Logger.logInfo("MaterialStickerFragment", type +"===>initFragment");

        this.context = context;
        this.activity = (Activity) context;
        this.type = type;

    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialStickerFragment", type +"===>onAttach");
        // Overwrites whatever the argument constructor stored with the real host, which lets a
        // fragment recreated through the no-argument constructor still get a context.
        this.activity = activity;
        this.context = this.activity;
        loaded = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialStickerFragment", type +"===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialStickerFragment", type +"===>onDestroyView");
        loaded = false;
        if (this.adapter != null) {
            // After the adapter's cache is cleared, loaded is false, so the next visible hint
            // builds a new adapter.
            adapter.clearCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialStickerFragment", type +"===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment",type + "===>onCreateView");
        // Falls back to getActivity, and then to the application instance only when that is also
        // null.
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_material_theme_setting, container, false);
        initViews(view);
        return view;
    }


    public void initViews(View view) {
        gridView = (SuperHeaderGridview) view.findViewById(R.id.listview_material_setting);
        gridView.getList().setSelector(R.drawable.listview_select);
        // Pull-to-refresh is switched off, so the list is filled only by the visibility-triggered
        // load.
        gridView.getSwipeToRefresh().setEnabled(false);
        noDataView = (RelativeLayout) view.findViewById(R.id.rl_nodata_material_setting);
        // The dialog is created and configured here but not shown; each callback dismisses it only
        // when it is showing.
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment", type + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialStickerFragment",type + "===>setUserVisibleHint=" + isVisibleToUser);
        if(isVisibleToUser) {
            // A pager can call this before the fragment is attached, when context can still be
            // null. In that case nothing loads and loaded stays false, so the next visible hint
            // tries again.
            if (!loaded&&context!=null) {
                loaded = true;
                // If no host activity can be found, the method returns at once. loaded is already
                // true, so later hints do nothing until onAttach or onDestroyView clears it.
                if(activity == null){
                    if ( getActivity() != null){
                        activity = getActivity();
                    }else{
                        return;
                    }
                }

                loadMaterials(new AudioRepository.DataCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null && !((Activity) context).isFinishing() &&
                                        loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            // The worker in loadMaterials passes a List<MusicMaterial>, which
                            // makes this unchecked cast hold.
                            materials = (List<MusicMaterial>) data;
                            adapter = new MaterialAdapter(context, materials, 0);
                            gridView.setAdapter(adapter);
                            // The no-data view is shown when the new list is empty. For example, a
                            // successful read that returns zero rows ends up here, not in
                            // onFailed.
                            if (adapter!=null&&adapter.getCount() != 0) {
                                noDataView.setVisibility(View.GONE);
                            } else
                                noDataView.setVisibility(View.VISIBLE);
                        }
                        });
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null && !((Activity) context).isFinishing() &&
                                        loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // On failure the existing adapter is kept, so earlier results stay
                                // on screen and the no-data view appears only if there is no
                                // adapter or it is empty.
                                if (adapter!=null&&adapter.getCount() != 0) {
                                    noDataView.setVisibility(View.GONE);
                                } else
                                    noDataView.setVisibility(View.VISIBLE);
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
     * Reads on a fresh thread and calls back on that same thread. A null result becomes
     * onFailed("error"), while an empty list still goes to onSuccess.
     */
    private void loadMaterials(final AudioRepository.DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MusicMaterial> data = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(5);
                if(data != null){
                    callback.onSuccess(data);
                }else{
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
        Logger.logInfo("MaterialStickerFragment", "MaterialStickerFragment" + type + "===>onActivityResult: " + "requestCode:" + requestCode + "  " + "resultCode:" + resultCode);
    }



    @Override
    public void onMessage(MessageEnvelope msg) {

    }
}
