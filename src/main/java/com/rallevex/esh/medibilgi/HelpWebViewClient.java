package com.rallevex.esh.medibilgi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Keeps the help site's pages in the help WebView and hands every other link
 * (mail, market, other sites) to an app that views it.
 */
public class HelpWebViewClient extends WebViewClient {
	private final HelpActivity activity;

	public HelpWebViewClient(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
				&& host != null
				&& (host.equals("vendor.example") || host.endsWith(".vendor.example"))) {
			return false;
		}

		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch(ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_app_for_link,
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
