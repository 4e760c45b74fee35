/*
 * Shows a toolbar and a text view; tapping the text starts a purchase through
 * VideoEditorApplication.startPurchase with a fixed tracking string.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;

public class BuyVipActivity extends BaseActivity {
	private TextView vipBuyText;
	private Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_vip);
		initViews();
		setupListeners();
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

	private void initViews(){
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.vip_buy_title_name));
		// Sets the toolbar to theme_color in code, which the other screens here do not do.
		toolbar.setBackgroundColor(getResources().getColor(R.color.theme_color));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		vipBuyText = (TextView) findViewById(R.id.tv_vip_buy);
	}

	private void setupListeners(){
		vipBuyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tracking string is passed as is, already percent-encoded.
				VideoEditorApplication.startPurchase(BuyVipActivity.this,
						"utm_source%3Dacme%2520main%2520PRO%26utm_medium%3Dbanner%26utm_term%3Dacmeclip%2520pro%26utm_content%3Dacmeclip%2520for%2520acme%2520main%2520PRO%26utm_campaign%3Dacmeclip%2520pro");
			}
		});
	}
}
