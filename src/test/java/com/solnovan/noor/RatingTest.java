/*
 * Drives Rating end to end against the scripted portal. Each test opens Rating through WebMenu's
 * autorate item and picks from the cascade of spinners. It then checks the app's widgets and the
 * page's state, read by script or through portalState. The portal's saved object records what each
 * skill was written with, so the run checks read progress from it.
 */
package com.solnovan.noor;

import static com.solnovan.noor.PortalRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.webkit.CookieManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnovan.noor.stubs.ShadowPortalWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	private static final String ALL_ZERO = "{\"سعد\":\"0,0\",\"فهد\":\"0,0\",\"خالد\":\"0,0\"}";

	/** Opens Rating as WebMenu's autorate item does; AsyncTask work takes 100 ms of the looper's clock. */
	private static Rating rating() {
		// Each AsyncTask's work is posted to the main looper 100 ms later, so settle, not a
		// background thread, decides when it runs and the tests keep their order.
		ShadowPausedAsyncTask.overrideExecutor(work -> new Handler(Looper.getMainLooper()).postDelayed(work, 100));
		WebMenu menu = webMenu();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.autorate, 0);
		Rating rating = Robolectric.buildActivity(Rating.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// 5000 ms leaves room for the hand-off from WebMenu, the postback to the skills form and
		// the reading of the class list.
		settle(5000);
		return rating;
	}

	private static List<String> items(Spinner spinner) {
		String[] items = new String[spinner.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (String) spinner.getAdapter().getItem(i);
		}
		return Arrays.asList(items);
	}

	/** What the page answers to a script, as the app would read it. */
	private static String page(Rating rating, String script) {
		// A one-element array lets the lambda hand the answer out. settle(20) runs the callback,
		// which the page engine posts to the main looper.
		String[] answer = new String[1];
		rating.webView.evaluateJavascript(script, value -> answer[0] = value);
		settle(20);
		return answer[0];
	}

	/** Chooses the first option of every list, down to the skill type. */
	private static void chooseCascade(Rating r) {
		for (Spinner s : new Spinner[] {r.classSpinner, r.specialtySpinner, r.sectionSpinner, r.courseSpinner, r.periodSpinner, r.skillTypeSpinner}) {
			// Position 0 is the prompt, so 1 is the first real option. Each choice causes a
			// postback, hence the 2000 ms before the next list is filled.
			s.setSelection(1);
			settle(2000);
		}
	}

	private static String saved() {
		return ShadowPortalWebView.portalState("saved");
	}

	private static void runUntil(Rating r, String savedSkill) {
		// The loop takes at most 400 steps of 100 ms, which is 40 s of looper clock. It returns
		// quietly if the skill never appears, leaving the asserts to fail.
		for (int i = 0; i < 400 && !saved().contains(savedSkill); i++) {
			settle(100);
		}
	}

	@Test
	public void openingPostsBackToTheSkillsFormAndListsItsClasses() {
		Rating rating = rating();
		assertTrue(rating.webView.getUrl().endsWith("/EduWaveSMS/TeacherMarksMenu.aspx"));
		assertTrue(rating.classSpinner.isShown() && rating.classLabel.isShown());
		assertEquals(Arrays.asList("اختر", "الصف الأول الابتدائي", "الصف الثاني الابتدائي"), items(rating.classSpinner));
		assertFalse(rating.specialtySpinner.isShown() || rating.startButton.isShown());
		assertFalse(rating.loadingDialog.isShowing() || rating.menuDialog.isShowing());

		// Restored from its intent once the process and its cookies are gone, the postbacks keep the session.
		CookieManager.getInstance().removeAllCookies(null);
		Rating restored = Robolectric.buildActivity(Rating.class, rating.getIntent()).setup().get();
		settle(5000);
		assertTrue(restored.webView.getUrl().endsWith("/EduWaveSMS/TeacherMarksMenu.aspx"));
	}

	@Test
	public void aLoginPageSendsRatingToMainActivity() {
		// MainActivity is built first so CookieSyncManager has an instance before Rating asks for
		// one.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The portal does not know this session, so it answers with its login page.
		Intent intent = new Intent().putExtra("cookies", "ASP.NET_SessionId=expired");
		Rating rating = Robolectric.buildActivity(Rating.class, intent).setup().get();
		settle(1100);
		assertEquals(MainActivity.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
		assertTrue(rating.isFinishing());
	}

	@Test
	public void eachChoiceIsPostedAndTheListsBelowAreReadAgain() {
		Rating r = rating();
		chooseCascade(r);
		String[] ids = {"oDistributionUC_ddlClass", "oDistributionUC_ddlSpecialty", "oDistributionUC_ddlSection", "ddlCourse", "ddlPeriod", "ddlSkillTypeDesc"};
		for (String id : ids) {
			assertEquals(id, "1", page(r, "document.getElementById('ctl00_PlaceHolderMain_" + id + "').selectedIndex"));
		}
		assertEquals(Arrays.asList("اختر", "عام"), items(r.specialtySpinner));
		assertEquals(Arrays.asList("اختر", "1/أ"), items(r.sectionSpinner));
		assertEquals(Arrays.asList("اختر", "لغتي"), items(r.courseSpinner));
		assertEquals(Arrays.asList("اختر", "الفترة الأولى"), items(r.periodSpinner));
		assertEquals(Arrays.asList("اختر", "مهارات القراءة"), items(r.skillTypeSpinner));
		for (TextView shown : new TextView[] {r.specialtyLabel, r.sectionLabel, r.courseLabel, r.periodLabel, r.skillTypeLabel, r.passFlagLabel, r.startButton}) {
			assertTrue(shown.isShown());
		}
		assertTrue(r.passFlagSpinner.isShown());
		assertFalse(r.loadingDialog.isShowing());
	}

	@Test
	public void passFlagPickerSetsTheValueToWrite() {
		Rating r = rating();
		// Values are indexed by spinner position. The prompt at 0 gives ",0", and checking it last
		// shows that going back to the prompt resets the value.
		String[] values = {"1,0", "3,0", "4,0", "0,0", "2,0", ",0"};
		for (int position : new int[] {1, 2, 3, 4, 5, 0}) {
			r.passFlagSpinner.setSelection(position);
			settle(20);
			assertEquals(values[position], r.passFlagValue);
		}
	}

	@Test
	public void startRatesEverySkillWithTheChosenFlag() {
		Rating r = rating();
		chooseCascade(r);
		// Position 3 is "0,0", which is why every skill below is saved as ALL_ZERO.
		r.passFlagSpinner.setSelection(3);
		settle(20);
		r.startButton.performClick();
		runUntil(r, "501");
		// Once skill 501 is saved, the dialog counts 1 of the 3 skills and its message is a
		// skill's text.
		assertTrue(r.progressDialog.isShowing());
		assertEquals(3, r.progressDialog.getMax());
		assertEquals(1, r.progressDialog.getProgress());
		assertEquals("يقرأ الحروف", shadowOf(r.progressDialog).getMessage().toString().trim());
		for (int i = 0; i < 400 && !r.doneDialog.isShowing(); i++) {
			settle(100);
		}
		assertTrue(r.doneDialog.isShowing());
		assertFalse(r.progressDialog.isShowing());
		// Every skill of the form was written once with the chosen flag.
		assertEquals("{\"501\":" + ALL_ZERO + ",\"502\":" + ALL_ZERO + ",\"503\":" + ALL_ZERO + "}", saved());
	}

	@Test
	public void cancelStopsTheRunAndTheNextStartBeginsAtTheFirstSkill() {
		Rating r = rating();
		chooseCascade(r);
		r.startButton.performClick();
		runUntil(r, "501");
		// The progress dialog's positive button is the one that cancels the run.
		r.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(3000);
		assertFalse(r.progressDialog.isShowing());
		assertFalse(saved().contains("503"));

		// saved is reset so that the next run's first write shows which skill the run began at.
		// runUntil with "50" stops at any skill.
		ShadowPortalWebView.portalState("saved = {}");
		r.startButton.performClick();
		runUntil(r, "50");
		assertTrue(saved().startsWith("{\"501\":"));
	}

	@Test
	public void skillFormButtonPostsBackToTheFormAgain() {
		Rating r = rating();
		r.classSpinner.setSelection(1);
		settle(2000);
		// The button shows the loading dialog at once and posts back, which returns both the
		// page's class list and the class spinner to the prompt.
		r.findViewById(R.id.skillForm).performClick();
		assertTrue(r.loadingDialog.isShowing());
		settle(2000);
		assertFalse(r.loadingDialog.isShowing());
		assertEquals("0", page(r, "document.getElementById('ctl00_PlaceHolderMain_oDistributionUC_ddlClass').selectedIndex"));
		assertEquals(0, r.classSpinner.getSelectedItemPosition());
	}

	@Test
	public void upArrowGoesBack() {
		Rating r = rating();
		// android.R.id.home is the up arrow in the action bar.
		assertTrue(shadowOf(r).clickMenuItem(android.R.id.home));
		assertTrue(r.isFinishing());
	}
}
