/*
 * Shows completed Giphy downloads in a header grid, loading them from the download manager's
 * database the first time the fragment becomes visible for each view. setUserVisibleHint starts
 * loadData, which runs the query on a new thread, stores the result in the shared list field and
 * reports through a callback. The callback posts onto the handler, which hands the list to the
 * adapter, dismisses the loading dialog and shows or hides the no-data layout. The loaded flag,
 * cleared in onAttach and onDestroyView, keeps loading to once per view, and the posted steps use
 * views that initView sets up. Item clicks and messages are received but do nothing.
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
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialGiphySettingAdapter;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-default constructor with arguments is kept, which the lint check would otherwise flag,
 * because the caller hands in the context and tab position directly; the constructor puts the
 * position in the arguments as well.
 */
@SuppressLint("ValidFragment")
public class MaterialGiphySettingFragment extends Fragment implements AdapterView.OnItemClickListener, MessageListener {

    /**
     * Set by the constructor or onAttach. onCreateView falls back to the host activity and then
     * the application object when it is still null, and setUserVisibleHint skips loading while it
     * is null.
     */
    private Context context;
    private Activity activity;
    private SuperHeaderGridview gridView;
    private MaterialGiphySettingAdapter adapter;
    /**
     * True once a load has started for the current view. onAttach and onDestroyView clear it, so
     * the next visible hint loads again into the new adapter.
     */
    private boolean loaded;
    /**
     * Tab position handed to the adapter; a recreated fragment gets it back from the arguments.
     */
    private int type;
    private LoadingDialog loadingDialog = null;
    /**
     * Handed to the adapter as its starting list. The worker thread in loadData replaces the field
     * with the database result, and the posted success step passes that new list to the adapter.
     */
    List<DownloadTask> list = new ArrayList<DownloadTask>();
    private RelativeLayout noDataLayout;


    /**
     * Used when the system recreates the fragment. type then comes back from the arguments in
     * onAttach, and context stays null until onAttach sets it.
     */
    public MaterialGiphySettingFragment() {

    }

    /**
     * The context must be an Activity or the cast throws. Type is also kept in the arguments, so a
     * fragment the system recreates through the empty constructor gets it back in onAttach; it
     * has no context until then.
     */
    public MaterialGiphySettingFragment(Context context, int position) {
        Logger.logInfo("MaterialGiphySettingFragment", position + "===>initFragment");
        this.context = context;
        this.activity = (Activity) context;
        this.type = position;
        Bundle args = new Bundle();
        args.putInt("type", position);
        setArguments(args);
    }


    @Override
    public void onAttach(Activity activity) {
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onAttach");
        this.activity = activity;
        context = this.activity;
        loaded = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onDestroyView");
        // Clearing the flag lets a rebuilt view load its data again; the adapter is released
        // together with the view it served.
        loaded = false;
        if(adapter != null){
            adapter.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onDetach");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onCreateView");
        // Falls back first to the host activity and then to the application object, so the adapter
        // and loading dialog get a context even when none was stored.
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }
        View rootView = inflater.inflate(R.layout.fragment_material_giphy_setting, container, false);
        initView(rootView);
        return rootView;
    }


    public void initView(View rootView) {
        gridView = (SuperHeaderGridview) rootView.findViewById(R.id.listview_material_setting);
        // The adapter starts from whatever list the field holds now; later loads replace its items
        // through setItems.
        adapter = new MaterialGiphySettingAdapter(context,list,type);
        gridView.setAdapter(adapter);
        noDataLayout = (RelativeLayout)rootView.findViewById(R.id.rl_nodata_material_setting);
        // The dialog is only prepared here and never shown; the load callbacks dismiss it only if
        // it is showing.
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialGiphySettingFragment", type + "===>setUserVisibleHint=" + isVisibleToUser);
        // Loads only on a visible hint, once per view, and only when a context is known; a hint
        // that arrives before onAttach on a recreated fragment loads nothing.
        if (isVisibleToUser && !loaded && context != null) {
            // Set before the thread starts, so a repeated visible hint does not start a second
            // query.
            loaded = true;
            // If the fragment is not attached yet, returning here leaves loaded true and skips
            // super.setUserVisibleHint; onAttach clears the flag again.
            if (activity == null) {
                if (getActivity() != null){
                    activity = getActivity();
                }
                else{
                    return;
                }
            }
            loadData(new AudioRepository.DataCallback() {
                @Override
                public void onSuccess(Object object) {
                    // loadData calls back on its worker thread, so the view updates are posted to
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed only while the activity held in context is
                            // not finishing and the dialog is showing.
                            if (context != null && !((Activity) context).isFinishing() && (loadingDialog != null)) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                            // list is the field the worker already replaced, the same object
                            // passed to onSuccess.
                            if(list != null && adapter != null){
                                adapter.setItems(list);

                            }

                            // An empty result still counts as success and brings up the no-data
                            // page.
                            if(adapter == null || adapter.getCount() == 0){
                                noDataLayout.setVisibility(View.VISIBLE);
                            }else{
                                noDataLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                }

                @Override
                public void onFailed(final String error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null && !((Activity) context).isFinishing() && (loadingDialog != null)) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                            // On failure the adapter keeps its earlier items, so the no-data page
                            // appears only if it was already empty.
                            if(adapter == null || adapter.getCount() == 0){
                                noDataLayout.setVisibility(View.VISIBLE);
                            }else{
                                noDataLayout.setVisibility(View.GONE);
                            }

                            ToastHelperV2.showWithDuration(error, -1, Toast.LENGTH_LONG);
                        }
                    });
                }
            });


        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Has no message cases; it only runs the posted callbacks, on the looper of the thread that
     * created the fragment.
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
     * Runs the completed-Giphy query on a new thread. A null result goes to onFailed with the text
     * "error"; any list, an empty one included, goes to onSuccess.
     */
    private void loadData(final AudioRepository.DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                list = VideoEditorApplication.getInstance().getDownloadManager().database.getCompletedGiphyMaterials();
                if (list != null){
                    callback.onSuccess(list);
                }
                else{
                    callback.onFailed("error");
                }

            }

        }) .start();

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
     * Only logs the result; nothing is passed to super or the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("MaterialGiphySettingFragment", "MaterialGiphySettingFragment" + type + "===>onActivityResult: requestCode:" + requestCode +
                "  resultCode:" + resultCode);
    }

    @Override
    public void onMessage(MessageEnvelope envelope) {

    }
}
