/*
 * Checks WebMenu from sign-in onward on the scripted portal. The tests cover the cookies handed
 * over and sent with the first request, and the greeting and school read from the page. They also
 * cover the profile switcher, the drawer items and options menu, Back handling and reload. Leaving
 * the portal or losing the session must send the user back to MainActivity.
 */
package com.solnovan.noor;

import static com.solnovan.noor.PortalRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebMenuTest {
	private static final String HOME = "https://noor.moe.gov.sa/Noor/EduWavek12Portal/HomePage.aspx";

	/**
	 * Runs a drawer item by id, just as tapping it would, through the NavigationView's menu.
	 */
	private static void select(WebMenu menu, int id) {
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
	}

	/**
	 * Being sent to sign-in means MainActivity was started and this activity is finishing.
	 */
	private static void assertSentToLogin(android.app.Activity from) {
		assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		assertTrue(from.isFinishing());
	}

	@Test
	public void signInStartsWebMenuWithTheSessionCookies() {
		// A wrong password leaves the WebView on the login page and starts nothing.
		MainActivity wrong = signIn(USER, "wrong");
		assertTrue(wrong.webView.getUrl().endsWith("/Noor/Login.aspx"));
		assertNull(shadowOf(wrong).getNextStartedActivity());

		MainActivity main = signIn(USER, PASSWORD);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebMenu.class.getName(), next.getComponent().getClassName());
		String cookies = next.getExtras().getString("cookies");
		assertTrue(cookies.startsWith("ASP.NET_SessionId="));
		// The extra is exactly what CookieManager holds for the home page.
		assertEquals(CookieManager.getInstance().getCookie(HOME), cookies);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homePageOpensWithTheSessionAndGreetsTheUser() {
		WebMenu menu = webMenu();
		ShadowWebView web = shadowOf(menu.webView);
		assertEquals(HOME, menu.webView.getUrl());
		// The first load sends the handed-over cookies as an explicit Cookie header, not only
		// through the cookie store.
		assertEquals(menu.cookies, web.getLastAdditionalHttpHeaders().get("Cookie"));
		assertFalse(menu.loading.isShowing());
		assertEquals("أهلا: أحمد بن علي الغامدي", menu.welcomeText.getText().toString());
		assertEquals("مدرسة الأمل الابتدائية - الرياض", menu.schoolText.getText().toString());

		// Restored from its intent once the process and its cookies are gone, the later requests keep the session.
		CookieManager.getInstance().removeAllCookies(null);
		WebMenu restored = Robolectric.buildActivity(WebMenu.class, menu.getIntent()).setup().get();
		settle(2600);
		restored.webView.reload();
		settle(1100);
		assertEquals(HOME, restored.webView.getUrl());
	}

	@Test
	public void changeUserSwitchesToThePickedProfile() {
		WebMenu menu = webMenu();
		Spinner spinner = menu.profileSpinner;
		// Item 0 is the prompt, and the other entries are the profiles the page lists.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("تحويل المستخدم", spinner.getAdapter().getItem(0));
		assertEquals("أحمد الغامدي - وكيل", spinner.getAdapter().getItem(1));
		assertEquals("أحمد الغامدي - رائد نشاط", spinner.getAdapter().getItem(2));

		select(menu, R.id.changeuser);
		PopupWindow popup = shadowOf(menu.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ListView) popup.getContentView()).performItemClick(null, 2, 2);
		settle(2600);
		assertEquals("أهلا: أحمد الغامدي - رائد نشاط", menu.welcomeText.getText().toString());
		assertEquals("مدرسة الفجر الابتدائية", menu.schoolText.getText().toString());
		// After the switch, the former profile takes its place in the list.
		assertEquals("أحمد بن علي الغامدي", spinner.getAdapter().getItem(1));
	}

	@Test
	public void autorateOpensRatingWithTheSameCookies() {
		WebMenu menu = webMenu();
		select(menu, R.id.autorate);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Rating.class.getName(), next.getComponent().getClassName());
		assertEquals(menu.cookies, next.getExtras().getString("cookies"));
	}

	@Test
	public void shareSendsTheShareTextThroughAChooser() {
		WebMenu menu = webMenu();
		select(menu, R.id.nav_share);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The text carries the app's store link, which is checked by its package id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.solnovan.noor"));
	}

	@Test
	public void logoutFromTheDrawerAndFromTheOptionsMenu() {
		WebMenu fromDrawer = webMenu();
		select(fromDrawer, R.id.logout);
		assertSentToLogin(fromDrawer);

		WebMenu fromOptions = webMenu();
		// The logout item also sits in the options menu, and both paths end the same way.
		assertTrue(shadowOf(fromOptions).clickMenuItem(R.id.logout));
		assertSentToLogin(fromOptions);
	}

	@Test
	public void backClosesTheDrawerThenGoesBackThenAsks() {
		WebMenu menu = webMenu();
		DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
		// false opens the drawer without animation, so it is open at once.
		drawer.openDrawer(GravityCompat.START, false);
		menu.onBackPressed();
		// Closing is animated, so computeScroll and the clock step it along, up to 100 times.
		for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
			drawer.computeScroll();
			settle(20);
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		// A postback to another page gives the WebView history to go back through.
		menu.webView.evaluateJavascript("__doPostBack('MenuItemRedirect','EduWaveSMS/TeacherMarksMenu.aspx')", null);
		settle(1100);
		menu.onBackPressed();
		settle(1100);
		assertEquals(HOME, menu.webView.getUrl());

		// With no history left, Back asks before leaving, and the positive button confirms.
		menu.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(20);
		assertSentToLogin(menu);
	}

	@Test
	public void floatingButtonReloadsThePage() {
		WebMenu menu = webMenu();
		menu.findViewById(R.id.fab).performClick();
		// The button reloads once and shows the loading dialog until the page has finished.
		assertEquals(1, shadowOf(menu.webView).getReloadInvocations());
		assertTrue(menu.loading.isShowing());
		settle(1100);
		assertFalse(menu.loading.isShowing());
	}

	@Test
	public void aPageOffThePortalOrALoginPageEndsTheSession() {
		WebMenu off = webMenu();
		// A host other than the portal ends the session.
		off.webView.loadUrl("https://example.org/");
		settle(1100);
		assertSentToLogin(off);

		WebMenu gone = webMenu();
		// Without cookies the portal answers with its login page, which also ends the session.
		CookieManager.getInstance().removeAllCookies(null);
		gone.webView.reload();
		settle(1100);
		assertTrue(gone.webView.getUrl().endsWith("/Noor/Login.aspx"));
		assertSentToLogin(gone);
	}
}
