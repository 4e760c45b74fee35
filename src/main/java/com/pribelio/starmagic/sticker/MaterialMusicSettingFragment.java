/*
 * Lists downloaded music materials from the download manager's database, loading them the first
 * time the fragment becomes visible for each view. setUserVisibleHint starts an AsyncTask. Its
 * background step runs the query, and its result step, on the main thread, hands the list to the
 * adapter, dismisses the loading dialog and shows or hides the no-data layout. The loaded flag,
 * cleared in onAttach and onDestroyView, limits this to one load per view. Item clicks and
 * messages are received but do nothing.
 */
package com.pribelio.starmagic.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MusicSettingAdapter;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;

import java.util.ArrayList;
import java.util.List;

public class MaterialMusicSettingFragment extends Fragment implements AdapterView.OnItemClickListener, MessageListener {

    private Context context;
    private Activity activity;
    private ListView listView;
    private MusicSettingAdapter adapter;
    /**
     * True once a load has started for the current view; onAttach and onDestroyView clear it.
     */
    private boolean loaded;
    private int type;
    private LoadingDialog loadingDialog = null;
    /**
     * Given to the adapter as its starting list, then replaced by each query result, null
     * included.
     */
    List<MusicMaterial> list = new ArrayList<>();
    private RelativeLayout noDataLayout;

    /**
     * The context must be an Activity or the cast throws; type is also stored in the arguments,
     * which onCreateView reads back.
     */
    public static MaterialMusicSettingFragment newInstance(Context context, int position) {
        Logger.logInfo("MaterialMusicSettingFragment", position + "===>initFragment");
        MaterialMusicSettingFragment fragment = new MaterialMusicSettingFragment();
        fragment.context = context;
        fragment.activity = (Activity) context;
        fragment.type = position;

        Bundle args = new Bundle();
        args.putInt("type", fragment.type);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onAttach");
        this.activity = activity;
        context = this.activity;
        loaded = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onDestroyView");
        // Clearing the flag lets the next visible hint reload into the view built after this one.
        loaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onCreateView");
        // Falls back first to the host activity and then to the application object, so the adapter
        // and dialog get a context even when none was stored.
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }
        // Requires arguments such as those newInstance stores; a fragment without them gets null
        // from getArguments() here.
        type = getArguments().getInt("type");
        View rootView = inflater.inflate(R.layout.fragment_material_setting, container, false);
        initView(rootView);
        return rootView;
    }


    public void initView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.listview_material_setting);
        adapter = new MusicSettingAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_nodata_material_setting);
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialMusicSettingFragment", type + "===>setUserVisibleHint=" + isVisibleToUser);
        // Loads only on a visible hint, once per view, and only when a context is known; loaded is
        // set before the task starts, so repeated hints start no second query.
        if (isVisibleToUser && !loaded && context != null) {
            loaded = true;
            if (activity == null) {
                if (getActivity() != null){
                    activity = getActivity();
                }
                else{
                    // Returning here skips super.setUserVisibleHint and leaves loaded true until
                    // onAttach or onDestroyView resets it.
                    return;
                }
            }
            new AsyncTask<Void, Void, List<MusicMaterial>>() {

                @Override
                protected List<MusicMaterial> doInBackground(Void... params) {
                    // Runs on the AsyncTask worker thread; the fixed type 7 selects which
                    // downloaded materials are listed.
                    return VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(7);


                }

                @Override
                protected void onPostExecute(List<MusicMaterial> result) {
                    // The dialog is dismissed only while the activity held in context is not
                    // finishing and the dialog is showing.
                    if (context != null && !((Activity) context).isFinishing() && (loadingDialog != null)) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    // A null result, or an adapter not yet built, shows an error toast instead of
                    // updating the list.
                    list = result;
                    if (list != null && adapter != null) {
                        adapter.setMaterials(list);
                    } else {
                        ToastHelperV2.showWithDuration("error", -1, Toast.LENGTH_LONG);
                    }

                    // Returns when no view was built, since there is no no-data layout to update.
                    if (noDataLayout == null) {
                        return;
                    }
                    // An empty list shows the no-data page; any items hide it.
                    if (adapter == null || adapter.getCount() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }

                }
            }.execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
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
        // Only logs the result; nothing is passed to super or the adapter.
        Logger.logInfo("MaterialMusicSettingFragment", "MaterialMusicSettingFragment" + type + "===>onActivityResult: requestCode:" + requestCode +
                "  resultCode:" + resultCode);
    }

    @Override
    public void onMessage(MessageEnvelope envelope) {

    }
}
