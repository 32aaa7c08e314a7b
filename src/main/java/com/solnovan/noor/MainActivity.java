/*
 * Shows the portal's login page in a full-screen WebView with JavaScript on and a fixed desktop
 * user agent. After every page load the client checks the URL. The first URL that contains
 * HomePage.aspx sends that URL's cookie string to WebMenu under the key cookies and finishes this
 * activity, so Back cannot return to the login screen.
 */
package com.solnovan.noor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The launcher and sign-in screen: the portal's own login page in a WebView. Once the portal
 * reaches its home page, WebMenu takes over with the session cookies.
 */
public class MainActivity extends AppCompatActivity {
	String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/532.0 (KHTML, like Gecko) Chrome/3.0.195.38 Safari/532.0";
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// WebMenu and Rating call CookieSyncManager.getInstance(), which throws until this has run.
		CookieSyncManager.createInstance(this);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(userAgent);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Failed sign-ins reload the login page and also arrive here, so only the home
				// page moves on.
				if (url.contains("HomePage.aspx")) {
					Intent intent = new Intent(MainActivity.this, WebMenu.class);
					Bundle b = new Bundle();
					b.putString("cookies", CookieManager.getInstance().getCookie(url));
					intent.putExtras(b);
					startActivity(intent);
					finish();
				}
			}
		});
		webView.loadUrl("https://noor.moe.gov.sa/Noor/Login.aspx");
	}
}
