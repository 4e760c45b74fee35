/*
 * Lists the user's downloaded audio materials and returns the chosen file's path to the screen
 * that opened this one. Each onResume starts a background thread that reads the materials from the
 * download database and reports through an AudioRepository.DataCallback. The callback posts back
 * onto the main-thread handler before it touches the dialog or the adapter. Tapping add on a row,
 * or getting result code 1 back from the material category screen opened by the header view, both
 * end in returnAudioPath. That method sets result 1 with the path under "extra_data" and finishes.
 * Pausing stops any preview playback held by the adapter.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.AudioPickerAdapter;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.ToastHelperV2;

import java.util.ArrayList;
import java.util.List;

public class AudioPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, AudioPickerAdapter.OnAddClickListener{
	private AudioPickerAdapter adapter;
	private ListView audioListView;
	private View openOtherAppView;
	/**
	 * Replaced wholesale by the loaded list on each successful load, not merged.
	 */
	private List<MusicMaterial> audioItems=new ArrayList<MusicMaterial>();
	private Toolbar toolbar;
	private Activity activity;
	private LoadingDialog loadingDialog = null;
	/**
	 * Built while the activity is constructed on the main thread, so it is bound to the main
	 * looper; the load callbacks use post() to run their UI work there, and handleMessage has no
	 * cases.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		setContentView(R.layout.activity_audio_picker);
		// Backing out without picking therefore reports RESULT_CANCELED; only returnAudioPath
		// overwrites it.
		setResult(RESULT_CANCELED);
		initViews();
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.material_category_audio));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		openOtherAppView=findViewById(R.id.ll_OpenOtherApp_music);
		openOtherAppView.setOnClickListener(this);
		audioListView=(ListView) findViewById(R.id.audio_picker_listview);
		audioListView.setOnItemClickListener(this);
		// Starts with no items; the list is filled once the load started in onResume succeeds.
		adapter=new AudioPickerAdapter(this,null);
		adapter.setAddListener(this);
		audioListView.setAdapter(adapter);
		loadingDialog = LoadingDialog.create(activity);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so audio downloaded in the category screen shows up after
		// returning.
		loadAudios(new AudioRepository.DataCallback() {
			@Override
			public void onSuccess(final Object object) {
				// onSuccess runs on the worker thread; posting moves the dialog and adapter
				// updates onto the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the dismiss while the activity is finishing, so a dialog whose
						// window is being torn down is left alone.
						if(null != activity && !activity.isFinishing()){
							if(null != loadingDialog && loadingDialog.isShowing()){
								loadingDialog.dismiss();
							}
						}
						// The cast is unchecked; loadLocalAudios only calls onSuccess with a
						// non-null list of MusicMaterial.
						audioItems=(List<MusicMaterial>) object;
						if(null != audioItems && null != adapter){
							adapter.setItems(audioItems);
						}
					}
				});
			}
			
			@Override
			public void onFailed(final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(null != activity && !activity.isFinishing()){
							if(null != loadingDialog && loadingDialog.isShowing()){
								loadingDialog.dismiss();
							}
						}
						ToastHelperV2.showWithDuration(message, -1, 1);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops preview playback whenever the screen leaves the foreground, including after
		// returnAudioPath calls finish().
		if(null != adapter){
			adapter.stopPlaying();
		}
	}

	private void loadAudios(AudioRepository.DataCallback callback){
		// Each call starts a new thread; two quick resumes run two loads, and whichever posts last
		// sets the list.
		new Thread(loadLocalAudios(callback)).start();
	}
	
	private Runnable loadLocalAudios(final AudioRepository.DataCallback callback) {
		return new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread so the database query does not block the UI; a null
				// result becomes onFailed("error").
				List<MusicMaterial> items=VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(4);
				if(null != items){
					callback.onSuccess(items);
				}else{
					callback.onFailed("error");
				}
			}
		};
	}


	@Override
	public void onAddClick(AudioPickerAdapter adapter, MusicMaterial audio) {
		returnAudioPath(audio.getAudioPath());
	}

	private void returnAudioPath(String audioPath) {
		Intent data = new Intent();
		data.putExtra("extra_data", audioPath);
		// Uses result code 1 rather than RESULT_OK, so the caller must test for 1;
		// onActivityResult below follows the same convention.
		setResult(1, data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_OpenOtherApp_music:
			Bundle bundle = new Bundle();
			bundle.putInt("categoryIndex", 6);
			bundle.putString("categoryTitle", getString(R.string.material_category_audio));
			bundle.putInt("category_type", 1);
			// The category screen's answer arrives in onActivityResult; the request code 0 is not
			// checked there.
			ActivityLauncher.openMaterialCategory(this, bundle, 0);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is examined; code 1 forwards the returned "extra_data" path
		// unchanged and closes this picker too, and any other code, including cancel, leaves the
		// picker open.
		switch (resultCode) {
			case 1:
				String audioPath = data.getStringExtra("extra_data");
				returnAudioPath(audioPath);
				break;

			default:
				break;
		}
	}
}
