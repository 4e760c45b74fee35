/*
 * Shows a grid of sound categories fetched page by page from a server, and opens the music list
 * for a tapped category. The first load runs from setupViews through loadDataIfReady, which
 * requests only once the view exists, the fragment has been marked visible and the adapter is
 * empty. requestData does the network call on a new thread and posts the JSON reply to the
 * handler. The handler either replaces the adapter contents (fresh load) or appends to them
 * (load-more), and stamps each category with the version kept in categoryStore. The fields page,
 * nextStartId and loadMode carry paging state from the call that starts a request to the handler
 * that reads its reply.
 */
package com.pribelio.starmagic.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MusicCategoryAdapter;
import com.pribelio.starmagic.download.MusicCategoryListener;
import com.pribelio.starmagic.model.FilterGroup;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.network.ApiClient;
import com.pribelio.starmagic.slideshow.activity.ActivityLauncher;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, OnLoadMoreListener {

	private static final String TAG = "MaterialSoundsCategortFragment";
	/**
	 * Both this flag and visibleToUser must be true before loadDataIfReady will request anything.
	 */
	private boolean viewCreated = false;
	private boolean visibleToUser = false;
	/**
	 * Used both as the request path and as the actionId field inside the JSON body.
	 */
	private static final String ACTION_ID = "/soundClient/getSoundTypeList.htm?";
	private Activity activity;
	private Context context;
	/**
	 * Counts pages requested so far: onLoadMore raises it, and the handler lowers it again when a
	 * load-more fails.
	 */
	private int page = 1;
	private int pageSize = 50;
	private MusicCategoryAdapter adapter;
	private SuperHeaderGridview gridView;
	private int type;
	private boolean pushOpen;
	private LoadingDialog loadingDialog;
	private View noDataView;
	private Button reloadButton;
	/**
	 * Created in onAttach; gives the saved version for each item id and records a version when an
	 * item is clicked.
	 */
	private MusicCategoryListener categoryStore;
	/**
	 * Sent as startId; the handler replaces it only when a reply carries a positive nextStartId,
	 * and fresh loads reset it to 0.
	 */
	private int nextStartId;
	/**
	 * 0 makes the handler replace the list, 1 makes it append; it is set before each requestData
	 * call and read when the reply arrives.
	 */
	private int loadMode;
	private int categoryType;

	// Receives the server response posted from the request thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 1 is the only code requestData posts, for success and for failure alike.
			case 1:
				hideLoading();
				String result = msg.getData().getString("request_data");
				// A failed request posts an empty message whose bundle has no request_data, so
				// result is null here.
				if (result == null || result.equals("")) {
					if (gridView != null) {
						gridView.getSwipeToRefresh().setRefreshing(false);
					}
					// Undoes the page++ from onLoadMore, so the next scroll to the end asks for
					// the same page again.
					if (loadMode == 1 && page > 1) {
						page--;
					}
					// The toast and the no-data view appear only when nothing is shown yet; a
					// populated list stays as it is.
					if (adapter == null || adapter.getCount() == 0) {
						ToastHelperV2.showResId(R.string.network_bad);
						noDataView.setVisibility(View.VISIBLE);
					}
					return;
				}
				noDataView.setVisibility(View.GONE);
				try {
					JSONObject obj = new JSONObject(result);
					// getInt throws when the key is absent; the catch below then leaves the
					// adapter unchanged. A reply with 0 or a negative value keeps the previous
					// nextStartId.
					int nextIndex = obj.getInt("nextStartId");
					if (nextIndex > 0) {
						nextStartId = nextIndex;
					}
					int retcode = obj.getInt("retCode");
					// Any retCode other than 1 shows a toast and leaves the list untouched.
					if (retcode == 1) {
						Gson gson = new Gson();
						FilterGroup group = gson.fromJson(result,
								FilterGroup.class);
						List<ResourceItem> categories = group.getItems();
						for (int i = 0; i < categories.size(); i++) {
							ResourceItem ic = categories.get(i);
							ic.setSavedVersion(categoryStore.queryVersion(ic.getItemId()));
						}

						if (loadMode == 0) {
							adapter.setCategories(categories);
						} else {
							adapter.appendCategories(categories);
						}
					} else {
						ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1,
								Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * The arguments are read back at once so the fields are set before attach; the context must be
	 * an Activity, or the cast throws ClassCastException.
	 */
	public static SoundCategoryFragment newInstance(Context context, int type,
			Boolean pushOpen, int categoryType) {
		Logger.logInfo(TAG, type + "===>initFragment");
		SoundCategoryFragment f = new SoundCategoryFragment();
		f.context = context;
		f.activity = (Activity) f.context;
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("pushOpen", pushOpen);
		args.putInt("categoryType", categoryType);
		f.setArguments(args);
		f.type = f.readType();
		f.pushOpen = f.readPushOpen();
		f.categoryType = f.readCategoryType();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logInfo(TAG, type + "===>onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_material_sounds,
				container, false);

		bindViews(rootView);
		bindListeners();
		setupViews();

		return rootView;
	}

	private void bindViews(View view) {
		gridView = (SuperHeaderGridview) view
				.findViewById(R.id.material_music_listview);
		gridView.getList().setSelector(R.drawable.listview_select);
		noDataView = view.findViewById(R.id.rl_nodata_material);
		reloadButton = (Button) view
				.findViewById(R.id.btn_reload_material_list);
	}

	private void bindListeners() {
		gridView.setOnItemClickListener(this);
		gridView.setRefreshListener(this);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts from the first page with the dialog shown, the same as the initial
				// load.
				if (NetworkUtil.isNetworkAvailable(context)) {
					loadingDialog.show();
					page = 1;
					nextStartId = 0;
					loadMode = 0;
					requestData(0);
				} else {
					ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void setupViews() {
		gridView.setRefreshColors(getResources().getColor(R.color.orange),
				getResources().getColor(R.color.blue), getResources()
						.getColor(R.color.green), getResources()
						.getColor(R.color.red));
		gridView.setLoadMoreListener(this, 1);
		loadingDialog = LoadingDialog.create(getActivity());
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		adapter = new MusicCategoryAdapter(getActivity(), pushOpen,
				categoryType, categoryStore);
		gridView.setAdapter(adapter);
		// Set only after the dialog and adapter exist, because loadDataIfReady uses both.
		viewCreated = true;

		loadDataIfReady();
	}

	private void loadDataIfReady() {
		// Example: view built and visible, network up, adapter empty, so it shows the dialog and
		// requests page 1 with startId 0; with items already shown it requests nothing.
		if (viewCreated && visibleToUser) {
			if (NetworkUtil.isNetworkAvailable(context)) {
				noDataView.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					nextStartId = 0;
					loadingDialog.show();
					page = 1;
					loadMode = 0;
					requestData(0);
				}
			} else {
				if (adapter == null || adapter.getCount() == 0) {
					noDataView.setVisibility(View.VISIBLE);
					ToastHelperV2.showResId(R.string.network_bad);
				}
				hideLoading();
			}
		}
	}

	/**
	 * The dialog is dismissed only while the host activity is neither finishing nor destroyed; the
	 * load-more progress is hidden in every case.
	 */
	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()
				&& activity != null && !activity.isFinishing()
				&& !VideoEditorApplication.isActivityDestroyed(activity)) {
			loadingDialog.dismiss();
		}
		gridView.hideMoreProgress();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ResourceItem ic = adapter.getCategory(position);
		// When the server version differs from the saved one, the new version is stored so the
		// item counts as seen, and the grid is redrawn.
		if (ic.getVersion() != ic.getSavedVersion()) {
			categoryStore.saveVersion(ic);
			ic.setSavedVersion(ic.getVersion());
			adapter.notifyDataSetChanged();
		}
		Bundle bundle = new Bundle();
		// The item id goes under category_type and the thumbnail string under categoryTitle;
		// categoryType is passed on as is_show_add_icon.
		bundle.putInt("category_type", ic.getItemId());
		bundle.putString("categoryTitle", ic.getThumbnail());
		bundle.putBoolean("pushOpen", pushOpen);
		bundle.putInt("is_show_add_icon", categoryType);
		// A categoryType of 1 uses the launcher overload that takes an extra 0 argument.
		if (categoryType == 1) {
			ActivityLauncher.launchMusicList(getActivity(), bundle, 0);
		} else {
			ActivityLauncher.launchMusicList(getActivity(), bundle);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.logInfo(TAG, type + "===>onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Logger.logInfo(TAG, type + "===>setUserVisibleHint=" + isVisibleToUser);
		// Only records the flag; no load starts here, so data loads the next time setupViews runs
		// while the flag is true.
		if (isVisibleToUser) {
			visibleToUser = true;
		} else {
			visibleToUser = false;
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh does a fresh load from the first page without the loading dialog.
		if (NetworkUtil.isNetworkAvailable(context)) {
			page = 1;
			nextStartId = 0;
			loadMode = 0;
			requestData(0);
		} else {
			if (gridView != null) {
				gridView.getSwipeToRefresh().setRefreshing(false);
			}
			ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onLoadMore(int preLast, int lastItem, int last) {
		// Only load the next page once the current one has been filled
		int loadMorePage = preLast / pageSize;
		if (loadMorePage >= page) {
			if (NetworkUtil.isNetworkAvailable(context)) {
				page++;
				gridView.showMoreProgress();
				loadMode = 1;
				requestData(1);
			} else {
				ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
				gridView.hideMoreProgress();
			}
		} else {
			gridView.hideMoreProgress();
		}
	}

	/**
	 * The reply is posted to the handler so adapter and view changes run on the thread that
	 * created the handler. A failed request posts an empty message, so the loading dialog closes.
	 */
	private void requestData(final int loadType) {
		// Offline with items already shown, this does nothing, and the list stays as it is.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			if (adapter == null || adapter.getCount() == 0) {
				noDataView.setVisibility(View.VISIBLE);
				if (gridView != null) {
					gridView.getSwipeToRefresh().setRefreshing(false);
				}
				ToastHelperV2.showResId(R.string.network_bad);
				hideLoading();
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject();
						// nextStartId is read when the thread runs, not when requestData is
						// called.
						obj.put("startId", nextStartId);
						obj.put("lang", VideoEditorApplication.language);
						obj.put("versionCode", VideoEditorApplication.versionCode);
						obj.put("versionName", VideoEditorApplication.versionName);
						obj.put("actionId", ACTION_ID);
						obj.put("osType", 1);
						obj.put("pkgName", VideoEditorApplication.packageName);

						String result = ApiClient.request(ACTION_ID, obj.toString());
						// A null result from postRequest throws here, is caught below, and an
						// empty message is sent.
						Logger.logError(TAG, result.toString());

						Message message = new Message();
						message.what = 1;
						Bundle data = new Bundle();
						data.putString("request_data", result);
						message.setData(data);
						// The handler was created with the fragment, so handleMessage runs on that
						// thread's looper and not on the request thread.
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	private int readType() {
		// Each read helper falls back to 0 or false when no arguments are set.
		return getArguments() != null ? getArguments().getInt("type", 0) : 0;
	}

	private boolean readPushOpen() {
		return getArguments() != null ? getArguments().getBoolean("pushOpen",
				false) : false;
	}

	private int readCategoryType() {
		return getArguments() != null ? getArguments().getInt("categoryType",
				0) : 0;
	}

	@Override
	public void onAttach(Activity activity) {
		Logger.logInfo(TAG, type + "===>onAttach");
		// Reassigns the host and reads the arguments again, so the fields are filled on every
		// attach, even when the fragment was built without newInstance.
		this.activity = activity;
		this.context = this.activity;
		type = readType();
		pushOpen = readPushOpen();
		categoryType = readCategoryType();
		super.onAttach(activity);
		// Built after super.onAttach so getActivity returns the host; it must exist before
		// setupViews hands it to the adapter.
		categoryStore = new MusicCategoryListener(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo(TAG, type + "===>onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.logInfo(TAG, type + "===>onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logInfo(TAG, type + "===>onDetach");
	}
}
