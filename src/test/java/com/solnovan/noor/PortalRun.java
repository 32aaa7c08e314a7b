/*
 * Test helpers that drive the app through the scripted portal. settle moves the main looper's
 * clock, and signIn fills and submits the login form by script. webMenu then starts WebMenu from
 * the intent that sign-in recorded.
 */
package com.solnovan.noor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Runs the app from its start, as its user would, on the portal stand-in's data. */
class PortalRun {
	static final String USER = "1012345678", PASSWORD = "noor-2026";

	/** Lets the main looper's clock run on, in small steps, as a device's would. */
	static void settle(long millis) {
		// Only whole 20 ms steps are taken: settle(30) idles 40 ms, and zero or less idles
		// nothing.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Types the pair into the portal's login page and presses its button. */
	static MainActivity signIn(String user, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 1100 ms covers one page load, which the page engine delivers 1000 ms after the request.
		settle(1100);
		main.webView.evaluateJavascript("document.getElementById('txtUserName').value='" + user + "';"
				+ "document.getElementById('txtPassword').value='" + password + "';"
				+ "document.getElementById('btnLogin').click();", null);
		settle(1100);
		return main;
	}

	/** Signs in and opens WebMenu as MainActivity starts it, with its first page loaded. */
	static WebMenu webMenu() {
		Intent next = shadowOf(signIn(USER, PASSWORD)).getNextStartedActivity();
		WebMenu menu = Robolectric.buildActivity(WebMenu.class, next).setup().get();
		settle(2600);
		return menu;
	}
}
