package com.jalnetia.resmd;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnetia.resmd.base.R;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Shows a report that the server keeps as a web page: the page at extra "WebViewReportUrl" under
 * the patient's name (extra "WebViewReportTitle"). The connection's cookies are handed to the
 * WebView first, so the page is loaded within the same server session.
 */
public class WebViewReportActivity extends ExpiringSessionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_report);

		setTitle(getIntent().getStringExtra("WebViewReportTitle"));

		WebView webView = (WebView) findViewById(R.id.webview_report);
		// Links of the report stay in this view.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("WebViewReportUrl");
		if (url != null) {
			syncCookies(url);
			webView.loadUrl(url);
		}
	}

	private void syncCookies(String url) {
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		CookieStore cookieStore = (connection != null) ? connection.getCookieStore() : null;
		if (cookieStore != null) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			for (Cookie cookie : cookieStore.getCookies()) {
				cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
			}
			CookieSyncManager.getInstance().sync();
		}
	}
}
