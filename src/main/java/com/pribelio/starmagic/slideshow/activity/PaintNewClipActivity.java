/*
 * Lets the user pick a background color for a blank canvas and turns it into a new image clip for
 * the slideshow project. onCreate reads the canvas size and the serialized MediaDatabase from the
 * intent, then builds the toolbar, paint view, callback and color picker in that order. Saving
 * goes through a worker thread that posts a message to the main-thread handler. The handler writes
 * the snapshot as a PNG, adds it to the MediaDatabase, and then either returns it as an activity
 * result or starts the editor. Leaving through the confirm dialog stores the picker position and,
 * in the add-clip flow, returns the database.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.callback.PainterCallback;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.paintviews.ColorPickerOvalView;
import com.pribelio.starmagic.paintviews.ColorPickerSeekBar;
import com.pribelio.starmagic.paintviews.PaintView;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util2.ColorPalette;
import com.pribelio.starmagic.util.TimeUtil;

import java.io.File;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.PaintDraftHandler;

public class PaintNewClipActivity extends BaseActivity  implements  CompoundButton.OnCheckedChangeListener{
	private PaintView paintView = null;
	/** 绘图画板的容器 */
	private LinearLayout paintViewLayout = null;

	private ColorPickerOvalView colorPanel;

	/**
	 * Screen width in pixels; also the side of the square bitmap that the transparent background
	 * is scaled to.
	 */
	private int screenWidth;

	private  int draftIndex = 1;

	/**
	 * Last color picked on the seek bar; it is pushed to the paint view only when the user stops
	 * dragging.
	 */
	private  int backgroundColor = ColorPalette.teal;

	private RelativeLayout colorPickerLayout;

	private ColorPickerSeekBar colorSeekBar;

	/**
	 * Canvas width and height come from intent extras and fall back to the screen width, so
	 * without extras the canvas is square.
	 */
	private int glWidth;

	private int glHeight;

	/**
	 * Project the new clip is added to; taken from the intent, or created empty in initData when
	 * the intent carries none.
	 */
	private MediaDatabase mediaDatabase = null;

	/**
	 * Read from the "clips_number" extra and passed unchanged to addClip.
	 */
	private int clipsNumber = 0;

	/**
	 * Together with fromMainActivity this picks where a saved clip goes: the main-screen flow
	 * starts EditorActivity, otherwise result code 1 (add clip) or 5 is returned to the caller.
	 */
	private boolean isAddClip = false;

	private boolean fromMainActivity;

	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paint_new_clip);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;

		// These extras must be read before initData, because setupToolbar sizes the container and
		// createPaintView sizes the canvas from glWidth and glHeight.
		glWidth = getIntent().getIntExtra("glWidthEditor",screenWidth);
		glHeight = getIntent().getIntExtra("glHeightEditor",screenWidth);
		// Read before initData so that a database passed in is kept and only a missing one is
		// replaced.
		mediaDatabase = (MediaDatabase)getIntent().getSerializableExtra("serializableImgData");

		initData();

		String type = getIntent().getStringExtra("type");
		isAddClip = getIntent().getBooleanExtra("isAddClip", false);
		if(type.equals("isFromMainActivity")) {
			fromMainActivity = true;
		} else {
			fromMainActivity = false;
		}

		clipsNumber = getIntent().getIntExtra("clips_number", 0);
	}


	/**
	 * 初始化数据
	 */
	private void initData(){
		// Order matters: setupToolbar finds paintViewLayout, which createPaintView adds the canvas
		// to, and initViews reads the canvas color, so the view must exist by then.
		setupToolbar();
		createPaintView();
		setupCallback();
		initViews();


		// The output and temp directories are used only when a fresh MediaDatabase has to be
		// built.
		String path= StoragePaths.getOutputDir(3);
		String videopath= StoragePaths.getTempDir();
		if(mediaDatabase==null){
			mediaDatabase = new MediaDatabase(path,videopath);
		}
	}

	/**
	 * 初始化选择颜色界面
	 */
	public void initViews(){

		colorPickerLayout = (RelativeLayout) findViewById(R.id.rl_color_picker);
		colorSeekBar = (ColorPickerSeekBar)findViewById(R.id.cpsb_color_picker_seekbar);
		colorPanel = (ColorPickerOvalView)findViewById(R.id.color_panel);

		colorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.ColorSeekbarChangeListener() {

			// Applies the color only once dragging ends: the transparent background is scaled to a
			// screenWidth square, handed to the canvas with the GL size, then recycled, and the
			// stored color is set on top.
			@Override
			public void onTrackingStop(SeekBar seekBar) {
				Bitmap background = ((BitmapDrawable)getResources().getDrawable(R.drawable.paintpad_bg_transparent)).getBitmap();
				background = Bitmap.createScaledBitmap(background, screenWidth, screenWidth, false);
				PaintNewClipActivity.this.paintView.setBackgroundBitmap(background, glWidth, glHeight);
				background.recycle();
				PaintNewClipActivity.this.paintView.setBackGroundColor(backgroundColor);
			}

			@Override
			public void onTrackingStart(SeekBar seekBar) {

			}

			@Override
			public void onColorChanged(SeekBar colorSeekBar, int color,
									   boolean fromUser) {
				// Dragging only records the color and updates the preview oval, so the canvas is
				// not redrawn on every step.
				backgroundColor = color;
				colorPanel.setColor(color);
			}
		});

		getSharedPreferences("paintpad_info", MODE_PRIVATE);
		// Puts the hue bar at a fixed starting position; the preview oval then shows the paint
		// view's current color.
		colorSeekBar.setProgress(1745);
		colorPanel.setColor(paintView.getBackGroundColor());
	}


	/**
	 * 设置回调处理连接
	 */
	private void setupCallback() {
		// A callback is installed, but neither event triggers any action in this activity.
		paintView.setCallBack(new PainterCallback() {

			@Override
			public void onCleared() {
			}

			@Override
			public void onPainted() {
			}
		});
	}
	/**
	 * 创建画板View
	 */
	private void createPaintView() {

		// The canvas is created at the GL size and starts with the paintpad_view_bg color until
		// the user picks another.
		paintView = new PaintView(this, glWidth, glHeight);

		paintViewLayout.addView(paintView);

		paintView.setBackGroundColor(this.getResources().getColor(R.color.paintpad_view_bg));

	}
	private void setupToolbar() {
		paintViewLayout = (LinearLayout)findViewById(R.id.paintViewLayout);
		// The container is sized to glWidth by glHeight and centered in its FrameLayout parent, so
		// the canvas keeps the editor's proportions instead of filling the screen.
		FrameLayout.LayoutParams laytemp= new FrameLayout.LayoutParams( glWidth, glHeight);
		laytemp.gravity= Gravity.CENTER;
		paintViewLayout.setLayoutParams(laytemp);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.editor_paint_new_clip));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back always goes through the confirm dialog instead of closing at once.
		showExitDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		// The up arrow behaves like back; the tick action saves.
		if(id == android.R.id.home) {
			onBackPressed();
			ret = true;
		} else if (id == R.id.action_next_tick) {
			saveAndNext();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	private void hideColorPicker() {

		colorPickerLayout.setVisibility(View.INVISIBLE);
	}

	/*
	 * 保存并跳转到下一个界面
	 */
	private void saveAndNext(){
		// The picker is hidden first; the PNG is written only when external storage is mounted.
		hideColorPicker();
		//判断SD卡是否已经存在
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			SharedPreferences sp = getSharedPreferences("paintpad_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Persists the seek bar position under "bgColorProgressForPaintNewClip" in
			// "paintpad_info"; the exit dialog writes the same key.
			editor.putInt("bgColorProgressForPaintNewClip", colorSeekBar.getProgress());
			editor.commit();
			ToastHelperV2.showWithDuration(getResources().getString(R.string.paintdraft_saving), -1, Toast.LENGTH_SHORT);
			// 1: 保存并进入编辑
			sendDelayedMessage(1);
		}  else {
			ToastHelperV2.showWithDuration(getResources().getString(R.string.error_sd), -1, Toast.LENGTH_LONG);
		}//判断外部存储是否存在
	}

	/*
	 * 延时发送消息
	 */
	private void sendDelayedMessage(final int what) {

		// The worker thread only posts a message. The handler was created with the activity on the
		// main thread, so all file and view work in handleMessage still runs there, about 50 ms
		// later.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = what;
				handler.sendMessageDelayed(msg, 50);
			}
		}).start();

	}

	/*
	 * 获取画板图片的保存路径
	 */
	private String getSavePath() {

		// The path is the external storage root plus tempDirName plus "PaintClip/". If mkdirs
		// fails, a toast is shown, but the path is still returned and used for the write.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + StoragePaths.tempDirName;
		String paintPath = path + "PaintClip/";
		File file = new File(paintPath);
		// 判断文件夹是否存在
		if (!file.exists()) {
			if(!file.mkdirs()){
				ToastHelperV2.showWithDuration(getResources().getString(R.string.error_sd), -1, Toast.LENGTH_LONG);
			}
		}

		return paintPath;

	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		private String filePath;
		private String timeText;
		private long time;
		private String paintDir;
		private String thumbPath;

		public void handleMessage(android.os.Message msg) 
		{	
			// Every message recomputes the paths from the current time: the clip goes to paintDir
			// + timeText + ".png", and the draft thumbnail goes to the draft construct dir as
			// "thumbnail" + timeText + ".png".
			backgroundColor = PaintNewClipActivity.this.paintView.getBackGroundColor();
			time = TimeUtil.currentMillis();
			timeText = TimeUtil.formatTime(time, false);
			paintDir = getSavePath();	// 获取保存路径
			filePath = paintDir + timeText + ".png";
			thumbPath = PaintDraftHandler.getPaintDraftConstructDirPath() + "thumbnail" + timeText + ".png";
			switch (msg.what) {
			case 1:

				// The snapshot is written at quality 100, then the media scanner is told about the
				// file so it appears in media listings.
				Bitmap bit = paintView.getSnapShoot(); //获取快照
				FileUtil.savePngBitmap(bit, filePath, 100, 0); //保存图片

				//   将保存的图片显示在MediaScanner中
				new MediaScanner(PaintNewClipActivity.this, new File(filePath));

				// The canvas is reset to its default color and transparent background before
				// addClip runs, so it is already empty when any error toast below appears.
				paintView.clearCanvas(true);
				paintView.clearAll();
				paintView.setBackGroundColor(PaintNewClipActivity.this.getResources().getColor(R.color.paintpad_view_bg));
				Bitmap background = ((BitmapDrawable)PaintNewClipActivity.this.getResources().getDrawable(R.drawable.paintpad_bg_transparent)).getBitmap();
				background = Bitmap.createScaledBitmap(background, screenWidth, screenWidth, false);
				paintView.setBackgroundBitmap(background, glWidth, glHeight);

				// addClip 返回值: 1 视频过大, 2/3 格式无法识别, 4 超出片段数量上限, 其余为添加成功
				int res = mediaDatabase.addClip(filePath, clipsNumber, 1);
				switch (res) {
					case 1:
						ToastHelperV2.showWithDuration(getResources().getString(R.string.too_big_video), -1, Toast.LENGTH_LONG);
						break;
					case 2:
						ToastHelperV2.showWithDuration(getResources().getString(R.string.unregnizeformat), -1, Toast.LENGTH_LONG);
						break;
					case 3:
						ToastHelperV2.showWithDuration(getResources().getString(R.string.unregnizeformat), -1, Toast.LENGTH_LONG);
						break;
					case 4:
						ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, Toast.LENGTH_LONG);
						break;
					default: {
						// The class set here matters only on the main-screen path; for setResult
						// the caller just reads the bundled database.
						Intent intent = new Intent();
						if (!fromMainActivity) {
							if (isAddClip) {
								intent.setClass(PaintNewClipActivity.this, EditorClipActivity.class);
							}
							else {
								intent.setClass(PaintNewClipActivity.this, EditorActivity.class);
							}
						}
						else {
							intent.setClass(PaintNewClipActivity.this, EditorActivity.class);
						}

						Bundle bundle=new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						intent.putExtras(bundle);
						// returnToEditor is set on success before finishing; the exit dialog sets
						// it too when it returns an add-clip result.
						EditorChooseActivityTab.returnToEditor=true;

						if (!fromMainActivity) {
							if (isAddClip) {
								setResult(1, intent);
							}
							else {
								setResult(5, intent);
							}
						}
						else {
							startActivity(intent);
						}

						Logger.logInfoWithContext("cxs", PaintNewClipActivity.this, "NEW_CLIP_SUCCESS_SAVE_INTO_EDITOR");
						finish();
						break;
					}
				} //switch


				break;



			// Saves the snapshot only as a draft thumbnail, resets the canvas the same way, and
			// closes without touching the MediaDatabase.
			case 3:
				//此处用于保存当前画布并直接退出
				bit = paintView.getSnapShoot(); //获取快照
				FileUtil.savePngBitmap(bit, thumbPath, 100, 0); //保存图片

				paintView.clearCanvas(true);
				paintView.clearAll();
				paintView.setBackGroundColor(PaintNewClipActivity.this.getResources().getColor(R.color.paintpad_view_bg));
				background = ((BitmapDrawable)PaintNewClipActivity.this.getResources().getDrawable(R.drawable.paintpad_bg_transparent)).getBitmap();
				background = Bitmap.createScaledBitmap(background, screenWidth, screenWidth, false);

				paintView.setBackgroundBitmap(background, glWidth, glHeight);
				finish();  // 再就只有退出PaintNewClipActivity
				break;
			}

		}
	};

	/**
	 *
	 *弹出对话框退出此界面
	 */
	private void showExitDialog(){

		DialogUtils.createTipDialog(this, getString(R.string.editor_exit_title),
				getString(R.string.confirm_exit_editor),
				true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirming always stores the picker position and closes; result 1 with
						// the current database is set only in the add-clip flow.
						SharedPreferences sp = getSharedPreferences("paintpad_info", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("bgColorProgressForPaintNewClip", colorSeekBar.getProgress());
						editor.commit();

						if (isAddClip) {
							Intent intent = new Intent();
							intent.setClass(PaintNewClipActivity.this, EditorClipActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("serializableImgData", mediaDatabase);
							intent.putExtras(bundle);
							EditorChooseActivityTab.returnToEditor = true;
							setResult(1, intent);
						}
						finish();

					}
				});
	}
}
