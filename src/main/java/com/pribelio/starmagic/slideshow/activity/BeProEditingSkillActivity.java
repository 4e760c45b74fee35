/*
 * Lists nine editing-skill tutorials, each of which shows an animated image in a dialog. Tapping a
 * row records that position as viewed in SettingsUtil and opens a WebView dialog that loads the
 * image from the server's base URL plus its file name. The footer button is enabled only once
 * every index of GIF_NAMES is viewed. Tapping it records the editing-skill task as done and closes
 * the screen, and BeProActivity reads that flag on resume.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.BeProSkillAdapter;
import com.pribelio.starmagic.clip.SubtitleState;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

import org.xvideo.videoeditor.database.ConfigServer;

@SuppressLint("SetJavaScriptEnabled")
public class BeProEditingSkillActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Order must match the strings in loadItems index by index; the length also fills
	 * BeProActivity's first title and bounds allSkillsUnlocked.
	 */
	public static final String[] GIF_NAMES = {
		"audio_add_1.gif",
		"camera_1.gif",
		"export_1.gif",
		"ff_speed_1.gif",
		"music_add_1.gif",
		"rotate_zoom_1.gif",
		"sticker_add_1.gif",
		"text_add_1.gif",
		"draw_add_1.gif"};
	private ListView skillList;
	private BeProSkillAdapter adapter;
	/**
	 * Rows reuse SubtitleState: text is the title, label is the image file name, and visible is
	 * false.
	 */
	private List<SubtitleState> skillItems=new ArrayList<SubtitleState>();
	private Button confirmButton;
	private Toolbar toolbar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bepro_editing_skill);
		initViews();
		loadItems();
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.gif_learn_title));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		skillList = (ListView) findViewById(R.id.list_skill);
		addFooter();
		skillList.setOnItemClickListener(this);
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

	private void loadItems() {
		String[] items = {
			getString(R.string.be_pro_edit_skill_audio_add),
			getString(R.string.be_pro_edit_skill_camera),
			getString(R.string.be_pro_edit_skill_export),
			getString(R.string.be_pro_edit_skill_ff_speed),
			getString(R.string.be_pro_edit_skill_music_add),
			getString(R.string.be_pro_edit_skill_rotate_zoom),
			getString(R.string.be_pro_edit_skill_sticker_add),
			getString(R.string.be_pro_edit_skill_text_add),
			getString(R.string.be_pro_edit_skill_draw_add)};
		// Indexes GIF_NAMES with each position of items, so the two arrays must keep the same
		// length and order.
		for (int i = 0; i < items.length; i++) {
			SubtitleState skill=new SubtitleState();
			skill.setText(items[i]);
			skill.setVisible(false);
			skill.setLabel(GIF_NAMES[i]);
			skillItems.add(skill);
		}
		adapter = new BeProSkillAdapter(this, skillItems);
		skillList.setAdapter(adapter);
	}

	private void addFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup footerView = (ViewGroup) inflater.inflate(R.layout.view_activate_tail_layout, null);
		confirmButton = (Button) footerView.findViewById(R.id.bt_bepro_activate);
		confirmButton.setText(R.string.task_complete);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(!SettingsUtil.isEditingSkillTaskDone(BeProEditingSkillActivity.this)){
					SettingsUtil.setEditingSkillTaskDone(BeProEditingSkillActivity.this, true);
				}
				finish();
			}
		});
		// Computed from the saved viewed flags, so reopening the screen restores the button's
		// state.
		confirmButton.setEnabled(allSkillsUnlocked());
		// Runs from initViews, before loadItems sets the adapter; older Android versions require
		// footers to be added before setAdapter.
		skillList.addFooterView(footerView, null, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showGifDialog(String fileName) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_gif_editing_skill, null);
		final AdjustableDialog dialog = new AdjustableDialog(this, R.style.fade_dialog_style);
		dialog.setContentView(dialogView);
		dialog.setDialogWidthWithMargin(dialog, true, 40);
		// Stays visible until onPageFinished hides it.
		final TextView loadingHint = (TextView) dialog.findViewById(R.id.tv_loading_hint);
		final WebView mWebView = (WebView) dialog.findViewById(R.id.webview_skill);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);// 支持缩放
		settings.setBuiltInZoomControls(false);// 不出现缩放工具
		settings.setUseWideViewPort(true);// 扩大比例的缩放
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.logInfo(null, "加载完成--->" + url);
				loadingHint.setVisibility(View.GONE);
			}

		});
		// The doubled %% marks become literal % after String.format, giving width:100%, while %s
		// receives the image URL.
		String source = "<style> table{ height:100%%; width:100%%; text-align:center;} </style> <body><div> <table> <tr> <td> <img src='%s'> </td> </tr> </table> </div> </body>";// gif
		// For example, the server's edit-image base followed by "camera_1.gif" for the second row.
		String gifUrl = String.format("%s%s", ConfigServer.getEditGifUrl(), fileName);
		source = String.format(source, gifUrl);

		// No base URL is needed because the image source is the full URL.
		mWebView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);

		Button knownButton = (Button) dialog.findViewById(R.id.bt_known);
		knownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button rescanButton = (Button) dialog.findViewById(R.id.bt_rescan);
		// A final copy lets the inner listener reload the same HTML when the reload button is
		// tapped.
		final String finalSource = source;
		rescanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadDataWithBaseURL(null, finalSource, "text/html", "utf-8", null);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				// Redraws the rows after the dialog closes so they reflect the viewed flag set
				// before it opened.
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The list position doubles as the skill index; the footer is not selectable, so it stays
		// within 0 to 8.
		if(!SettingsUtil.isSkillViewed(this, arg2)){
			SettingsUtil.setSkillViewed(this, true, arg2);
		}
		// Rechecked before the dialog opens, so viewing the last unseen skill enables the button
		// right away.
		confirmButton.setEnabled(allSkillsUnlocked());
		showGifDialog(adapter.getItemAt(arg2).getLabel());
	}

	private boolean allSkillsUnlocked(){
		boolean allUnlocked=true;
		// Stops at the first unseen index; for example, if all but index 4 are viewed, the result
		// is false.
		for (int i = 0; i < GIF_NAMES.length; i++) {
			if(!SettingsUtil.isSkillViewed(this,i)){
				allUnlocked=false;
				break;
			}
		}
		return allUnlocked;
	}
}
