package com.solnovan.noor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void smoke() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		WebView web = c.get().webView;
		System.out.println("URL " + web.getUrl());
		web.evaluateJavascript("document.getElementById('txtUserName').value='1012345678';document.getElementById('txtPassword').value='noor-2026';document.getElementById('btnLogin').click();", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		System.out.println("NEXT " + next + " " + next.getStringExtra("cookies"));
		ActivityController<WebMenu> w = Robolectric.buildActivity(WebMenu.class, next).setup();
		for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("WLC " + w.get().wlc.getText() + " | " + w.get().schoolText.getText() + " | " + w.get().profileNames);
	}
}
