/*
 * Shows an advertisement's target page in a WebView inside a transparent-styled dialog, and keeps
 * every link the page follows inside that WebView. The back key first walks back through the
 * WebView's history. It closes the dialog through the default handling only once no earlier page
 * is left.
 */
package com.pribelio.starmagic.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.bean.FileInfo;

public class AdvDialog extends Dialog {
	private FileInfo advertisement;
	private WebView webView;

	public AdvDialog(Context context, FileInfo advertisement) {
		super(context, R.style.Transparent);
		this.advertisement = advertisement;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_home_adv_dialog, null);
		webView = (WebView) view.findViewById(R.id.dialog_webview);
		webView.loadUrl(this.advertisement.target);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});
		setContentView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superResult = false;
		// Back is consumed while history remains. Any other key, or back on the first page, goes
		// to Dialog's default handling, which cancels the dialog on back.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			superResult = true;
		} else {
			superResult = super.onKeyDown(keyCode, event);
		}
		return superResult;
	}

}
