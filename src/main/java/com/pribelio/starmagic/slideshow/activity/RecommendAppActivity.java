package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.GridImageAdapter;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.ConfigServer;

/**
 * Recommended-apps list: a JSON playlist is fetched from the config server on a worker thread and
 * shown as a list whose items open each app's APK URL.
 */
@Deprecated
public class RecommendAppActivity extends BaseActivity {
	private Context context;

	private Toolbar toolbar;
	private ListView listView;

	private List<HashMap<String, String>> appList = new ArrayList<HashMap<String, String>>();
	private Handler handler = null;
	GridImageAdapter adapter;

	/**
	 * These buffers and counters are instance fields shared by the single loader thread; totalRead
	 * keeps adding up over the activity's lifetime.
	 */
	int bufferSize = 2048;
	byte buffer[] = new byte[bufferSize];
	int totalRead = 0;// 总共读取的字节数
	int readNum = -1;// 每次读取的字节数（若小于0，则表示已读取完毕）

	private boolean isChinese = false;
	String channelName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_activity);
		context = this;
		// 获取渠道名
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// Throws if the manifest has no meta-data bundle; if the key is absent, channelName
			// stays null and loadPlaylist then fails on equals.
			channelName = info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String local = DeviceUtil.getLocaleStringOf(context);
		// Only the exact "zh-CN" locale chooses the Chinese playlist; other Chinese locales get
		// the default list.
		if (local.equals("zh-CN")) {
			isChinese = true;
		} else {
			isChinese = false;
		}
		// The handler is created inside setupListView before the loader thread starts, so
		// parseAppList and the error paths always find it non-null.
		setupListView();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.recommend));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_cross_white);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * 分析列表
	 * 
	 * @param listString
	 */
	private void parseAppList(String listString) {
		Logger.logInfo("cxs", "listString=" + listString);
		try {
			// The expected shape is {"applist":[{title,imageurl,apkurl,info},...]}; any missing
			// key drops the whole list and sends no message, so the screen stays empty.
			JSONObject object = new JSONObject(listString);
			JSONArray array = object.getJSONArray("applist");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				object = array.getJSONObject(i);
				map.put("title", object.getString("title"));
				map.put("imageurl", object.getString("imageurl"));
				map.put("apkurl", object.getString("apkurl"));
				map.put("info", object.getString("info"));
				appList.add(map);
			}
			// Message 0 is posted only after every entry has been added, so the adapter is bound
			// on the UI thread to a complete list.
			handler.sendEmptyMessage(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载播放列表
	 */
	private void loadPlaylist() {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		InputStream instream = null;
		String listUrl;
		// The distribution channel wins over the locale: two channels have their own lists, and
		// the others choose Chinese or default by locale.
		if (channelName.equals("360ZHUSHOU")) {
			listUrl = ConfigServer.getZoneUrl() + "/download/playlist_360.txt";
		} else if (channelName.equals("BAIDU_ROM")){
			listUrl = ConfigServer.getZoneUrl() + "/download/playlist_baidurom.txt";
		}else if (isChinese) {
			listUrl = ConfigServer.getZoneUrl() + "/download/playlist_cn.txt";
		} else {
			listUrl = ConfigServer.getZoneUrl() + "/download/playlist.txt";
		}
		try {
			URL link = new URL(listUrl);
			HttpURLConnection connection = (HttpURLConnection) link
					.openConnection();
			if (connection != null) {
				// Only the read timeout is set; connecting uses the platform default timeout.
				connection.setReadTimeout(5 * 1000);
				instream = connection.getInputStream();

				while ((readNum = instream.read(buffer)) != -1) {
					outstream.write(buffer, 0, readNum);
					totalRead += readNum;
				}
				// The body is decoded with the platform default charset.
				String html = outstream.toString();
				parseAppList(html);
			} else {
				Logger.logInfo("IPTV2", "connect server failed~~~\n");
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			Logger.logInfo("IPTV2", "connect server failed Exception~~~\n");
			handler.sendEmptyMessage(1);
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (outstream != null) {
				try {
					outstream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 设置播放列表
	 */
	private void setupListView() {
		listView = (ListView) findViewById(R.id.recommend_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					String title = appList.get(position).get("title")
							.toString();
					// Any item without a usable URL is caught below, so a tap does nothing.
					String url = appList.get(position).get("apkurl").toString()
							.trim();
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(url));
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// 读取到文件列表
					// 绑定Adapter
					bindAdapter();
					break;
				case 1:
					ToastHelperV2.showWithDuration("获取推荐列表失败", -1, Toast.LENGTH_LONG);
					RecommendAppActivity.this.finish();
					break;
				default:
					break;
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				loadPlaylist();
			}
		}).start();

	}

	/**
	 * 绑定adapter
	 */
	public void bindAdapter() {
		adapter = new GridImageAdapter<String>(context, appList,
				R.layout.recommend_listview_item, new String[] { "imageurl",
						"title", "info" }, new int[] { R.id.itemImage,
						R.id.itemSize, R.id.item_info });
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		// Calls onScroll by hand with the whole list as visible, so the adapter can start loading
		// the images before the user has scrolled.
		adapter.onScroll(listView, 0, adapter.getCount(), adapter.getCount());
	}
}
