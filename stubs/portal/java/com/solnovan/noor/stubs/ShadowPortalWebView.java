// Stand-in for the WebView's page engine (test only): serves the pages of the portal stand-in
// (portal.js) and runs the app's scripts on them with Rhino, answering as Chromium does. Registered
// for every run by shadows= in robolectric.properties.
package com.solnovan.noor.stubs;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@Implements(WebView.class)
public class ShadowPortalWebView extends ShadowWebView {
	private static Application app;
	private static ScriptableObject portal;
	@RealObject private WebView view;
	private Scriptable page;
	/** How long a page takes to arrive. */
	public static final long NETWORK_MILLIS = 1000;

	/** The portal of the running app: made anew for each application, so each test starts clean. */
	private static ScriptableObject portal() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			Context cx = enter();
			try {
				portal = cx.initStandardObjects();
				String file = System.getProperty("portal.data");
				String data = file != null ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8) : read("/portal-data.json");
				cx.evaluateString(portal, "var data = " + data + ";", "data", 1, null);
				cx.evaluateString(portal, read("/portal.js"), "portal.js", 1, null);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} finally {
				Context.exit();
			}
		}
		return portal;
	}

	/** The JSON text of an expression on the portal's state, such as "saved", for a run to read. */
	public static String portalState(String expression) {
		return run(portal(), expression);
	}

	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		open(url, headers != null && headers.containsKey("Cookie") ? headers.get("Cookie") : null, null, true);
	}

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		// postData is ignored and the URL is loaded as a plain request, unlike WebView.postUrl,
		// which sends the data as a POST body.
		loadUrl(url);
	}

	@Implementation
	protected void reload() {
		super.reload();
		open(getUrl(), null, null, false);
	}

	@Implementation
	protected void goBack() {
		if (canGoBack()) {
			super.goBack();
			open(getUrl(), null, null, false);
		}
	}

	@Implementation
	protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		final String result = page == null ? "null" : run(page, script);
		if (callback != null) {
			onMainLooper(() -> callback.onReceiveValue(result), 0);
		}
		if (page != null) {
			follow();
		}
	}

	/**
	 * Loads a page (a full postback when post is given): it arrives a network round trip later,
	 * and then onPageFinished is called, on the main looper.
	 */
	private void open(final String url, final String cookie, final Object post, final boolean push) {
		onMainLooper(() -> {
			enter();
			try {
				page = (Scriptable) ScriptableObject.callMethod(portal(), "request",
						new Object[] {url, cookie != null ? cookie : CookieManager.getInstance().getCookie(url), post});
			} finally {
				Context.exit();
			}
			String served = ScriptableObject.getProperty(page, "url").toString();
			Object setCookie = ScriptableObject.getProperty(page, "setCookie");
			if (setCookie instanceof CharSequence) {
				CookieManager.getInstance().setCookie(served, setCookie.toString());
			}
			if (push || !served.equals(getUrl())) {
				pushEntryToHistory(served);
			}
			WebViewClient client = getWebViewClient();
			if (client != null) {
				// Only onPageFinished reaches the client, a fixed NETWORK_MILLIS after the
				// request. A real WebView also calls onPageStarted and takes as long as the
				// network does.
				client.onPageFinished(view, served);
			}
		}, NETWORK_MILLIS);
	}

	/** Sends the page's full postback, or runs its partial postback's work on the next turn. */
	private void follow() {
		final Scriptable at = page;
		Object submit = ScriptableObject.getProperty(at, "submit");
		if (submit instanceof Scriptable) {
			at.delete("submit");
			open(getUrl(), null, submit, true);
			return;
		}
		final Object[] later = takeLater(at);
		if (later.length > 0) {
			onMainLooper(() -> {
				Context cx = enter();
				try {
					for (Object work : later) {
						((Function) work).call(cx, portal, at, new Object[0]);
					}
				} finally {
					Context.exit();
				}
				if (page == at) {
					follow();
				}
			}, 0);
		}
	}

	private static Object[] takeLater(Scriptable at) {
		Context cx = enter();
		try {
			Object[] work = cx.getElements((Scriptable) ScriptableObject.getProperty(at, "later"));
			ScriptableObject.putProperty(at, "later", cx.newArray(portal, 0));
			return work;
		} finally {
			Context.exit();
		}
	}

	private static String run(Scriptable scope, String script) {
		Context cx = enter();
		try {
			Object value = cx.evaluateString(scope, script, "script", 1, null);
			Object json = value == null ? null : NativeJSON.stringify(cx, scope, value, null, null);
			return json instanceof CharSequence ? json.toString().replace("<", "\\u003C") : "null";
		} catch (RhinoException e) {
			return "null";
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setInterpretedMode(true);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	private static void onMainLooper(Runnable r, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
	}

	private static String read(String resource) throws IOException {
		try (InputStream in = ShadowPortalWebView.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
