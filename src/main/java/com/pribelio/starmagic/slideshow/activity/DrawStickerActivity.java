/*
 * Lets the user draw a sticker on a PaintView sized from a captured frame, using a pen, an eraser,
 * a color bar, undo and redo. onCreate decodes the capture image to fix the canvas size, then
 * initViews builds the layout, toolbar, paint view and the three settings panels in a fixed order,
 * because each later step uses views or sizes set by an earlier one. The bottom radio group
 * switches panels and pen or eraser mode while an indicator slides under the chosen button. Saving
 * stores the seek bar positions in the "drawsticker_info" preferences, renders the drawing on a
 * transparent background to a timestamped PNG and returns its path and size; confirming exit
 * stores the same preferences and returns code 100.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.callback.PainterCallback;
import com.pribelio.starmagic.filter.StoragePaths;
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

/**
 * 绘制贴纸，包含笔和橡皮的功能.
 *
 */
public class DrawStickerActivity extends BaseActivity
		implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	// 画板
	private PaintView paintView = null;
	private LinearLayout paintViewLayout = null;
	/**
	 * Painter type used for the pen; PaintView calls here use 2 for the eraser.
	 */
	private int painterType = 1;
	private String backgroundName = "transparent";
	//画笔类型（笔、橡皮）
	private int defaultPenMode = 1;
	//默认画笔和橡皮大小
	private int penSize = 10;
	private int eraserSize = 40;
	//默认画笔颜色
	private int penColor = ColorPalette.teal;
	private int backgroundColor = ColorPalette.teal;
	/**
	 * Size of the decoded capture image, or a screenWidth square when decoding failed; setupLayout
	 * derives the canvas size from these.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
	//默认画布宽高
	private int canvasWidth;
	private int canvasHeight;
	private int screenWidth;

	private Toolbar toolbar;
	private RadioButton colorButton;
	private RadioButton penSizeButton;
	private RadioButton eraserSizeButton;
	private RadioButton undoButton;
	private RadioButton redoButton;

	private LinearLayout penLayout;
	private LinearLayout eraserLayout;

	private SeekBar penSizeSeekBar;
	private SeekBar eraserSizeSeekBar;
	private RelativeLayout colorPickerLayout;
	private ColorPickerSeekBar colorSeekBar;
	private ColorPickerOvalView colorPanel;
	private RadioGroup buttonGroup;
	private ImageView navIndicator;
	/**
	 * Left edge of the button where the last indicator animation ended; the next animation starts
	 * from this x position.
	 */
	private int sliderOffset = 0;
	/**
	 * Centered square shown only while a size seek bar is dragged, resized to the current pen or
	 * eraser size in pixels.
	 */
	private View sizePreview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawsticker);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		// decodeFile gives null when the capture file is missing or unreadable; the null case is
		// handled below.
		Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths
				.getCaptureVideoSaveFilePath());
		String file = StoragePaths.getCaptureVideoSaveFilePath();

		File f = new File(file);
		if (!f.exists()) {
			Logger.logInfoWithContext("cxs", this, "DRAW_STICKER_CAPTURE_FAILED");
		}
		// These must be set before initViews, because setupLayout reads them to size the canvas.
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		} else {
			bitmapWidth = screenWidth;
			bitmapHeight = screenWidth;
		}
		initViews();
		Logger.logDebug("DrawSticker", "FileManager.getCaptureVideoSaveFilePath()=="+
		StoragePaths.getCaptureVideoSaveFilePath());
		if (bitmap != null) {
			// Passes the canvas size, which is smaller than the bitmap when setupLayout clamped a
			// wide square image to the screen.
			paintView.setBackgroundBitmap(bitmap, canvasWidth, canvasHeight);
		}
		// Resets the application-wide isCapturing flag once the capture file has been read.
		VideoEditorApplication.isCapturing = false;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Order matters: setupLayout sets the canvas size, paintViewLayout and sizePreview;
	 * initControls finds the undo and redo buttons the painter callback toggles; createPaintView
	 * must precede the callback and the three panel initializers, which all call into paintView.
	 */
	private void initViews() {
		setupLayout();
		initControls();
		createPaintView();
		setPainterCallback();
		initColorPicker();
		initPenSize();
		initEraserSize();
	}

	public void initColorPicker() {
		colorPickerLayout = (RelativeLayout) findViewById(R.id.rl_color_picker_drawsticker);
		colorPanel = (ColorPickerOvalView) findViewById(R.id.color_panel);
		colorSeekBar = (ColorPickerSeekBar) findViewById(R.id.cpsb_color_picker_seekbar);
		// The listener is registered before the saved progress is applied, and it passes the
		// progress value straight to PaintView as the pen color, keeping the penColor field and
		// the color panel in step.
		colorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.ColorSeekbarChangeListener() {

			@Override
			public void onTrackingStop(SeekBar seekBar) {
			}

			@Override
			public void onTrackingStart(SeekBar seekBar) {
			}

			@Override
			public void onColorChanged(SeekBar seekBar, int progress, boolean fromUser) {
				penColor = progress;
				paintView.setPenColor(penColor);
				colorPanel.setColor(penColor);
				Logger.logInfo("pencolor", paintView.getPenColor() + "onColorChanged");
			}
		});
		SharedPreferences prefs =
				getSharedPreferences("drawsticker_info", MODE_PRIVATE);
		// Restores the last saved color bar position, with a fixed default when none was stored;
		// the panel is then painted with the paint view's current pen color.
		int pencolorProgress = prefs.getInt("penColorProgress", 1386);
		colorSeekBar.setProgress(pencolorProgress);
		colorPanel.setColor(paintView.getPenColor());
	}

	public void initPenSize() {
		penLayout = (LinearLayout) findViewById(R.id.ll_setpenlayout_drawsticker);
		penSizeSeekBar = (SeekBar) findViewById(R.id.sb_penSizeSeekBar_drawsticker);

		SharedPreferences prefs =
				getSharedPreferences("drawsticker_info", MODE_PRIVATE);
		// Pen size is progress plus 6, so progress 0 still gives a 6 px pen; the default progress
		// 12 gives 18.
		int pensizeprogress = prefs.getInt("penSizeProgress", 12);
		penSize = pensizeprogress + 6;
		// The progress is applied before the listener is attached, so this initial value is not
		// routed through onProgressChanged; penSize is already computed and is pushed to the paint
		// view at the end of the method.
		penSizeSeekBar.setProgress(pensizeprogress);
		penSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				sizePreview.setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				sizePreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				penSize = progress + 6;
				applyPenSettings();
				// Resizes the preview square to the new pen size, e.g. progress 30 gives a 36 by
				// 36 px square.
				FrameLayout.LayoutParams sizeLayout = new FrameLayout.LayoutParams(
						penSize, penSize);
				sizeLayout.gravity = Gravity.CENTER;
				sizePreview.setLayoutParams(sizeLayout);
			}
		});

		paintView.setPenSize(penSize);
	}

	/**
	 * Re-reads penColor from the paint view so the field matches it, then applies the current
	 * penSize.
	 */
	private void applyPenSettings() {

		penColor = paintView.getPenColor();
		paintView.setPenSize(penSize);
	}
	public void initEraserSize() {
		eraserLayout = (LinearLayout) findViewById(R.id.ll_seteraserlayout_drawsticker);
		eraserSizeSeekBar = (SeekBar) findViewById(R.id.sb_eraserSizeSeekBar_drawsticker);
		SharedPreferences prefs =
				getSharedPreferences("drawsticker_info", MODE_PRIVATE);
		// Unlike the pen, the eraser uses the stored progress directly as its size, with no
		// offset; 40 when nothing was saved.
		eraserSize = prefs.getInt("eraserSizeProgress", 40);

		eraserSizeSeekBar.setProgress(eraserSize);
		eraserSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sizePreview.setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				sizePreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Progress is the eraser size itself, so the preview square is progress by
				// progress pixels.
				eraserSize = progress;
				applyEraserSize();
				FrameLayout.LayoutParams sizeLayout = new FrameLayout.LayoutParams(
						eraserSize, eraserSize);
				sizeLayout.gravity = Gravity.CENTER;
				sizePreview.setLayoutParams(sizeLayout);
			}
		});
		paintView.setEraserSize(eraserSize);
	}

	private void applyEraserSize() {
		paintView.setEraserSize(eraserSize);
	}

	/**
	 * A new stroke enables undo and disables redo; clearing leaves both buttons unchanged.
	 */
	private void setPainterCallback() {
		paintView.setCallBack(new PainterCallback() {
			@Override
			public void onPainted() {
				enableUndo();
				disableRedo();
			}

			@Override
			public void onCleared() {
			}
		});
	}



	private void createPaintView() {

		// Created at the canvas size and added to paintViewLayout, whose layout params setupLayout
		// already set to that same size.
		paintView = new PaintView(this, canvasWidth, canvasHeight);
		paintViewLayout.addView(paintView);
		paintView.setBackGroundColor(getResources().getColor(R.color.paintpad_view_bg));
	}

	private void setupLayout() {
		canvasWidth = bitmapWidth;
		canvasHeight = bitmapHeight;
		// The canvas keeps the bitmap size except when the bitmap is square and wider than the
		// screen, e.g. 1440x1440 on a 1080 px screen becomes 1080x1080; other shapes keep their
		// size.
		if (bitmapWidth == bitmapHeight && bitmapWidth > screenWidth) {
			canvasWidth = screenWidth;
			canvasHeight = screenWidth;
		}
		paintViewLayout = (LinearLayout) findViewById(R.id.paintViewLayout_drawsticker);
		LinearLayout.LayoutParams paintLayout = new LinearLayout.LayoutParams
				(canvasWidth, canvasHeight);
		paintLayout.gravity = Gravity.CENTER;
		paintViewLayout.setLayoutParams(paintLayout);

		navIndicator = (ImageView) findViewById(R.id.editor_nav_indicator);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The indicator is 10/45 of the screen width, e.g. 1080 px gives 240 px.
		int sliderWidth = metrics.widthPixels * 10 / 45;
		LinearLayout.LayoutParams lpIndicate = (LinearLayout.LayoutParams) navIndicator.getLayoutParams();
		lpIndicate.width = sliderWidth;
		navIndicator.setLayoutParams(lpIndicate);

		sizePreview = findViewById(R.id.view_size);
	}

	/**
	 * Switches to the pen only when the eraser is active, so opening the color picker leaves
	 * eraser mode.
	 */
	private void applyPainterType() {
		// 2 表示橡皮
		if (paintView.getCurrentPainter() == 2) {
			paintView.setCurrentPainterType(painterType);
		}
	}

	private void initControls() {
		initToolbar();
		initUndoRedo();
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.editor_draw));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_cross_white);

		buttonGroup = (RadioGroup) findViewById(R.id.rg_btnlist_drawsticker);
		buttonGroup.setOnCheckedChangeListener(this);
		colorButton = (RadioButton) findViewById(R.id.rb_color_select_drawsticker);
		penSizeButton = (RadioButton) findViewById(R.id.rb_pen_size_drawsticker);
		eraserSizeButton = (RadioButton) findViewById(R.id.rb_eraser_size_drawsticker);
		undoButton = (RadioButton) findViewById(R.id.rb_undo_drawsticker);
		redoButton = (RadioButton) findViewById(R.id.rb_redo_drawsticker);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_next_tick) {
			saveDrawing();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Both start disabled because nothing has been drawn; the painter callback and
	 * updateUndoRedoState enable them later.
	 */
	private void initUndoRedo() {
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// index is the child position in buttonGroup under which the indicator slides; 0 to 2
		// match the three panel buttons, and any other id gets 3, which leaves the indicator where
		// it is.
		int index = 0;
		switch (checkedId) {
			case R.id.rb_color_select_drawsticker:
				index = 0;
				Logger.logInfoWithContext("cxs", this, "CLICK_DRAW_STICKER_COLORLAYOUT");
				showColorPicker();
				break;
			case R.id.rb_pen_size_drawsticker:
				Logger.logInfoWithContext("cxs", this, "CLICK_DRAW_STICKER_PEN");
				index = 1;
				showPenLayout();
				break;
			case R.id.rb_eraser_size_drawsticker:
				index = 2;
				Logger.logInfoWithContext("cxs", this, "CLICK_DRAW_STICKER_ERASER");
				showEraserLayout();
				break;
			default:
				index = 3;
				break;

		}

		if (index != -1 && index != 3) {
			// Animates from the previous offset to the chosen child's left edge; setFillAfter
			// keeps the indicator drawn there after the animation ends.
			TranslateAnimation mAnimation = new TranslateAnimation(sliderOffset, buttonGroup.getChildAt(index).getLeft(), 0, 0);
			mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mAnimation.setDuration(getResources().getInteger(R.integer.slider_anim_duration));
			mAnimation.setFillAfter(true);
			navIndicator.startAnimation(mAnimation);

			// Stored so the next animation starts where this one finished.
			sliderOffset = buttonGroup.getChildAt(index).getLeft();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rb_redo_drawsticker:
				redo();
				break;
			case R.id.rb_undo_drawsticker:
				undo();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the back key also opens the exit dialog and reports the event as handled.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				confirmExit();
				result = true;
				break;
			default:
				result = super.onKeyUp(keyCode, event);
				break;
		}

		return result;
	}

	private void showColorPicker() {
		Logger.logInfoWithContext("cxs", this, "CLICK_PAINTPAD_PEN_COLOR_PICKER");
		applyPainterType();
		colorPickerLayout.setVisibility(View.VISIBLE);
		penLayout.setVisibility(View.INVISIBLE);
		eraserLayout.setVisibility(View.INVISIBLE);
	}

	private void redo() {
		paintView.redo();
		updateUndoRedoState();
	}

	private void undo() {
		paintView.undo();
		updateUndoRedoState();
	}

	/**
	 * Mirrors PaintView's history into the button states after every undo or redo.
	 */
	private void updateUndoRedoState() {
		if (paintView.canUndo()) {
			enableUndo();
		} else {
			disableUndo();
		}

		if (paintView.canRedo()) {
			enableRedo();
		} else {
			disableRedo();
		}
	}

	private void enableRedo() {
		redoButton.setEnabled(true);
	}

	private void disableUndo() {
		undoButton.setEnabled(false);
	}

	private void showPenLayout() {
		paintView.setCurrentPainterType(painterType);
		colorPickerLayout.setVisibility(View.INVISIBLE);
		penLayout.setVisibility(View.VISIBLE);
		eraserLayout.setVisibility(View.INVISIBLE);
	}

	private void showEraserLayout() {
		colorPickerLayout.setVisibility(View.INVISIBLE);
		penLayout.setVisibility(View.INVISIBLE);
		eraserLayout.setVisibility(View.VISIBLE);
		// Eraser mode is set when this panel opens; showPenLayout and showColorPicker switch back
		// to the pen.
		paintView.setCurrentPainterType(2);
	}

	private void saveDrawing() {
		// Saving needs mounted external storage and at least one undo or redo step, which means
		// something was drawn; otherwise only a toast is shown.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastHelperV2.showWithDuration(getResources().getString(R.string.error_sd),
					-1, 1);
		} else if (!paintView.canUndo() && !paintView.canRedo()) {
			ToastHelperV2.showWithDuration(getResources().getString(R.string.paintpad_no_operation),
					-1, 0);
		} else {
			SharedPreferences prefs =
					getSharedPreferences("drawsticker_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Seek bar positions, not the derived sizes, are stored; the init methods convert them
			// back on the next start.
			editor.putInt("penColorProgress", colorSeekBar.getProgress());
			editor.putInt("penSizeProgress", penSizeSeekBar.getProgress());
			editor.putInt("eraserSizeProgress", eraserSizeSeekBar.getProgress());
			editor.commit();
			String info = getResources().getString(R.string.paintdraft_saving);
			ToastHelperV2.showWithDuration(info, -1, 0);
			scheduleSave(1);
		}
	}
	/**
	 * Created without an explicit Looper while the activity is constructed, so it is bound to the
	 * main thread and handleMessage, including the file write and finish, runs there.
	 */
	@SuppressLint("HandlerLeak")
	public Handler saveHandler = new Handler() {
		private long currentTime;
		private String creatTime;
		private String filePath;

		@Override
		public void handleMessage(Message msg) {
			backgroundColor = paintView.getBackGroundColor();
			currentTime = TimeUtil.currentMillis();
			creatTime = TimeUtil.formatTime(currentTime, false);
			// Stickers go to a UserSticker folder under the storage root, created on first use,
			// with the formatted creation time in the file name.
			String STICKERS_FOLDER = StoragePaths.getRootPath()
					+ File.separator + "UserSticker" +File.separator;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File fileFolder = new File(STICKERS_FOLDER);
				if (!fileFolder.exists()) {
					fileFolder.mkdirs();
				}
				filePath = STICKERS_FOLDER + "sticker" + creatTime + ".png";
				// Only what 1 produces output; any other value just computes the path and creates
				// the folder.
				switch (msg.what) {
					case 1:
						Logger.logInfoWithContext("cxs", DrawStickerActivity.this, "DRAW_STICKER_SAVE_SUCCESS");
						// Replaces the background set in onCreate with a transparent color and a
						// canvas-sized transparent bitmap before taking the snapshot.
						paintView.setBackGroundColor(getResources().getColor(R.color.transparent));
						Drawable drawable = getResources().getDrawable(R.drawable.paintpad_bg_transparent);
						Bitmap source = ((BitmapDrawable) drawable).getBitmap();
						// Scaled to exactly the canvas size without filtering; the cast requires
						// the drawable to be a BitmapDrawable.
						Bitmap mpmpbg = Bitmap.createScaledBitmap(source, canvasWidth, canvasHeight, false);
						paintView.setBackgroundBitmap(mpmpbg, canvasWidth, canvasHeight);
						Bitmap retBitmap = paintView.getSnapShoot();
						FileUtil.savePngBitmap(retBitmap, filePath, 100, 0);
						Intent intent = new Intent();
						// The caller receives the PNG path and the canvas width and height.
						intent.putExtra("draw_sticker_path", filePath);
						intent.putExtra("draw_sticker_width", canvasWidth);
						intent.putExtra("draw_sticker_height", canvasHeight);
						setResult(RESULT_OK, intent);
						finish();
						break;
				}
			} else {
				ToastHelperV2.show(getResources().getString(R.string.error_sd));
			}
		}
	};

	/**
	 * Posts from a new thread; the message is delivered after 50 ms on saveHandler's thread.
	 */
	private void scheduleSave(final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
				message.what = type;
				saveHandler.sendMessageDelayed(message, 50);
			}
		}).start();
	}

	private void enableUndo() {
		undoButton.setEnabled(true);
	}

	private void disableRedo() {
		redoButton.setEnabled(false);
	}

	/**
	 * On confirm, stores the same seek bar positions as saveDrawing and returns code 100, distinct
	 * from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	private void confirmExit() {
		DialogUtils.createTipDialog(
				this,
				getString(R.string.editor_exit_title),
				getString(R.string.confirm_exit_editor),
				true,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SharedPreferences prefs =
								getSharedPreferences("drawsticker_info", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("penColorProgress", colorSeekBar.getProgress());
						editor.putInt("penSizeProgress", penSizeSeekBar.getProgress());
						editor.putInt("eraserSizeProgress", eraserSizeSeekBar.getProgress());
						editor.commit();
						setResult(100);
						finish();
					}
				});
	}

}
