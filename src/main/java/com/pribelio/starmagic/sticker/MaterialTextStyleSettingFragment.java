/*
 * Shows a grid of downloaded materials and fills it lazily, the first time the page becomes
 * visible to the user. When that happens, setUserVisibleHint sets the loaded flag and calls
 * loadMaterials. loadMaterials queries the download database on a worker thread. Its callback
 * posts the result to the handler, which builds the adapter and shows or hides the empty view. The
 * posted code uses gridView and emptyView, so it depends on onCreateView having run. The loaded
 * flag is cleared in onAttach and onDestroyView, so a new view triggers a fresh load.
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
import com.pribelio.starmagic.adapter.TextStyleSettingAdapter;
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
 * The lint check is suppressed because of the two-argument constructor. When the platform
 * recreates the fragment through the no-argument one, context stays unset until onAttach, and
 * position stays 0.
 */
@SuppressLint("ValidFragment")
public class MaterialTextStyleSettingFragment extends Fragment implements MessageListener {
	private Context context;
	private Activity activity;
	private int position;

	private TextStyleSettingAdapter adapter;
	/**
	 * Makes the load happen once per attached view, even though setUserVisibleHint fires on every
	 * visibility change.
	 */
	private boolean loaded;
	private SuperHeaderGridview gridView;
	private LoadingDialog loadingDialog = null;
	private RelativeLayout emptyView;

	List<MusicMaterial> materials = new ArrayList<MusicMaterial>();

	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper. The
	 * worker-thread callbacks post Runnables here so that views are touched only on that thread.
	 * No message types are handled.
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

	public MaterialTextStyleSettingFragment() {
		super();
	}

	/**
	 * The cast throws ClassCastException if the given context is not an Activity.
	 */
	public MaterialTextStyleSettingFragment(Context c, int pos) {
		super();
		Logger.logInfo("MaterialStickerFragment", pos + "===>initFragment");
		context = c;
		activity = (Activity) context;
		position = pos;

	}

	@Override
	public void onAttach(Activity activity) {
		Logger.logInfo("MaterialStickerFragment", position + "===>onAttach");
		this.activity = activity;
		context = this.activity;
		// A re-attached fragment must load again, so the flag is cleared here.
		loaded = false;
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("MaterialStickerFragment", position + "===>onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.logInfo("MaterialStickerFragment", position + "===>onDestroyView");
		// The old grid is gone, so the flag is cleared to let the next visible call load the new
		// views. The adapter's cache is released with it.
		loaded = false;
		if (adapter != null) {
			adapter.clearCache();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logInfo("MaterialStickerFragment", position + "===>onDetach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logInfo("MaterialStickerFragment", position + "===>onCreateView");
		// Falls back from the attached activity to the application instance, so the loading dialog
		// always gets a context.
		if (context == null) {
			context = getActivity();
		}

		if (context == null) {
			context = VideoEditorApplication.getInstance();
		}
		View rootView = inflater.inflate(R.layout.fragment_material_theme_setting, container, false);
		initViews(rootView);
		return rootView;
	}

	public void initViews(View rootView) {
		gridView = (SuperHeaderGridview) rootView.findViewById(R.id.listview_material_setting);
		// Pull-to-refresh is turned off because the list is loaded only once per view.
		gridView.getSwipeToRefresh().setEnabled(false);
		gridView.getList().setSelector(R.drawable.listview_select);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_nodata_material_setting);
		loadingDialog = LoadingDialog.create(context);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.logInfo("MaterialStickerFragment", position + "===>onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		Logger.logInfo("MaterialStickerFragment", position + "===>setUserVisibleHint=" + isVisibleToUser);
		// If this is called before attachment, context is null and loaded stays false, so a later
		// visible call retries the load.
		if (isVisibleToUser && !loaded) {
			if (context != null) {
				loaded = true;

				if (activity == null) {
					if (getActivity() == null) {
						return;
					} else {
						activity = getActivity();
					}
				}

				loadMaterials(new AudioRepository.DataCallback() {

					@Override
					public void onSuccess(final Object object) {
						handler.post(new Runnable() {
							public void run() {
								// The dialog is dismissed only while its activity is still alive
								// and the dialog is showing.
								if (context != null && !((Activity) context).isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								// The cast holds because loadMaterials only passes a non-null List
								// to onSuccess.
								materials = (List<MusicMaterial>) object;
								adapter = new TextStyleSettingAdapter(context, materials, 3);
								gridView.setAdapter(adapter);
								// An empty but non-null result still counts as success and reveals
								// the empty view.
								if (null == adapter || adapter.getCount() == 0) {
									emptyView.setVisibility(View.VISIBLE);
								} else {
									emptyView.setVisibility(View.GONE);
								}
							}
						});
					}

					@Override
					public void onFailed(final String error) {
						handler.post(new Runnable() {
							public void run() {
								if (context != null && !((Activity) context).isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								// On failure the previous adapter, if any, is kept, and the empty
								// view reflects its item count.
								if (null == adapter || adapter.getCount() == 0) {
									emptyView.setVisibility(View.VISIBLE);
								} else {
									emptyView.setVisibility(View.GONE);
								}
								ToastHelperV2.showWithDuration(error, -1, 1);
							}
						});

					}

				});
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	// Loads the materials on a background thread and reports the result to the callback
	private void loadMaterials(final AudioRepository.DataCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A null result from the database query is treated as a failure. An empty list is
				// treated as success.
				List<MusicMaterial> list = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(8);
				if (list != null) {
					// Both callbacks run on this worker thread, which is why their bodies post to
					// the handler.
					callback.onSuccess(list);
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
		// The result is only logged and has no other effect.
		Logger.logInfo("MaterialStickerFragment", "MaterialStickerFragment" + position + "===>onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode);

	}

	@Override
	public void onMessage(MessageEnvelope message) {

	}

}
