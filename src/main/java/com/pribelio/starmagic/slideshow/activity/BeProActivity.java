/*
 * Shows the tasks that unlock pro features, plus an activate button in the list footer. Three rows
 * are built from drawables and strings. Tapping a row opens the skill tutorial, shares an app
 * link, or opens the follow page, and the share and follow rows record their task as done in
 * SettingsUtil. onResume enables the activate button once the editing-skill, share and follow
 * tasks are all done. Tapping the button sets pro as activated and shows a tip dialog whose button
 * closes the screen.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.BeProTaskAdapter;
import com.pribelio.starmagic.clip.EffectState;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class BeProActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private BeProTaskAdapter adapter;
	private ListView listView;
	private ViewGroup footerView;
	/**
	 * Rows reuse EffectState: position holds a drawable resource id, path holds the title, and
	 * enabled is false.
	 */
	private List<EffectState> skillItems=new ArrayList<EffectState>();
	private Button activateButton;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bepro);
		initViews();
		loadItems();
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.be_pro_title));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		listView=(ListView) findViewById(R.id.list_task);
		listView.setOnItemClickListener(this);
		addActivateFooter();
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
		int[] images={
				R.drawable.ic_editing_skill,
				R.drawable.ic_share_to_friends,
				R.drawable.ic_follow_us};
		String[] names={
				getString(R.string.be_pro_editing_skill),
				getString(R.string.be_pro_share_to_friends),
				getString(R.string.be_pro_follow_on_facebook)};
		for (int i = 0; i < images.length; i++) {
			EffectState skill=new EffectState();
			skill.setPosition(images[i]);
			if(i==0){
				// The first title is a format string filled with the skill count,
				// GIF_NAMES.length, which is 9 here.
				skill.setPath(String.format(names[i], BeProEditingSkillActivity.GIF_NAMES.length));
			}else{
				skill.setPath(names[i]);
			}
			skill.setEnabled(false);
			skillItems.add(skill);
		}
		adapter=new BeProTaskAdapter(this, skillItems);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows after returning from a task screen, so anything the adapter reads at
		// bind time is read again.
		adapter.notifyDataSetChanged();
		boolean allFinished=SettingsUtil.isEditingSkillTaskDone(this)&&SettingsUtil.isShareTaskDone(this)&&SettingsUtil.isFollowTaskDone(this);
		// The button is only ever enabled here, never disabled; its starting state comes from the
		// footer layout.
		if(allFinished){
			activateButton.setEnabled(true);
		}
	}

	private void addActivateFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		footerView = (ViewGroup) inflater.inflate(R.layout.view_activate_tail_layout, null);
		activateButton = (Button) footerView.findViewById(R.id.bt_bepro_activate);
		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!SettingsUtil.isProActivated(BeProActivity.this)) {
					SettingsUtil.setProActivated(BeProActivity.this, true);
				}
				// Hiding the dialog's cancel button leaves the button that finishes this screen as
				// the only choice.
				DialogUtils.createTipDialog(BeProActivity.this, BeProActivity.this.getString(R.string.pro_usable_title), BeProActivity.this
						.getString(R.string.pro_usable_content), true,
						new View.OnClickListener() {
							public void onClick(View arg0) {
								finish();
							}
						}).findViewById(R.id.bt_dialog_cancel).setVisibility(View.GONE);

			}
		});
		// Added as non-selectable, so taps on the footer do not reach onItemClick and the row
		// positions stay 0 to 2.
		listView.addFooterView(footerView, null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the list position, matching the order of rows built in loadItems.
		switch (arg2) {
		case 0:
			ActivityLauncher.launch(this, BeProEditingSkillActivity.class);
			break;
		case 1:
			if(!SettingsUtil.isShareTaskDone(this)){
				// The task counts as done as soon as the row is tapped, before the chooser opens.
				SettingsUtil.setShareTaskDone(this, true);
			}
			String fileLoc=null;
			// An exact match on the locale string picks the first link; every other locale gets
			// the second.
			if(DeviceUtil.getLocaleString().equals("zh-CN")){
				fileLoc="http://a.app.qq.com/o/simple.jsp?pkgname=com.pribelio.starmagic";
			}else{
				fileLoc="http://acmeclip.example/get";
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_send_app_tips) + fileLoc);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.setting_recommend_to_friend)));
			break;
		case 2:
			if(!SettingsUtil.isFollowTaskDone(this)){
				SettingsUtil.setFollowTaskDone(this, true);
			}
			try {  
		        // startActivity throws ActivityNotFoundException when no installed app handles
		        // this URI.
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
		    } catch(Exception e) {  
		        //启动失败，使用web url打开  
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/acmeclip")));
		    }  
			break;
		case 3:
			if(!SettingsUtil.isWatchAdTaskDone(this)){
				SettingsUtil.setWatchAdTaskDone(this, true);
			}
			System.out.println("看广告!");
			break;
		}
	}
}
