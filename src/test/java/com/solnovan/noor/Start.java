/*
 * Opens MainActivity and waits for the login page to arrive. It then prints the activity's title
 * and class, the WebView's URL with the page's document.title, and the text of every shown
 * TextView in the window.
 */
package com.solnovan.noor;

import static com.solnovan.noor.PortalRun.settle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as its host runs it: Robolectric launches MainActivity on the portal stand-in,
 * and this prints what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		main.webView.evaluateJavascript("document.title", title -> {
			System.out.println("Screen: " + main.getTitle() + " (" + main.getClass().getSimpleName() + ")");
			System.out.println("WebView: " + main.webView.getUrl() + " - " + title);
		});
		// Lets the title callback run first, so its two lines print before the texts.
		settle(20);
		printTexts(main.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// Hidden TextViews are skipped, and every ViewGroup is searched depth-first.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
