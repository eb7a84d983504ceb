/*
 * Drives each JNIApp dialog call through Robolectric's shadow dialogs and checks what comes back.
 * A test starts the host and makes the call, through ask when the call waits for an answer. It
 * then finds the newest alert dialog, fills it or clicks it, runs Host.idle so queued main-thread
 * work is done, and reads the Future. Line input and hover editing report to the engine stub
 * instead, checked with called after host.gl, and the web dialog is checked by reading its view.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.norterel.stubs.Engine;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogTest extends AppTest {
	/**
	 * Returns the most recently shown AlertDialog, so every helper acts on whatever dialog opened
	 * last; a dialog that has not been shown yet cannot be reached here.
	 */
	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	/**
	 * Presses the given button, idles the main looper so the click handler runs, then waits at
	 * most five seconds for the answer; a Future that never completes makes get throw a
	 * TimeoutException and fails the test.
	 */
	static <T> T click(Future<T> answer, int button) throws Exception {
		dialog().getButton(button).performClick();
		Host.idle();
		return answer.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void alertShowsAndConfirmAnswersButtonOrCancel() throws Exception {
		JNIApp app = start().mApp;
		app.showAlertDialog("Saved", "OK");
		Host.idle();
		assertEquals("Saved", shadowOf(dialog()).getMessage());
		// Confirm answers 0 for the positive button and 1 for the negative one; cancelling the
		// dialog below answers -1.
		assertEquals(0, (int) click(ask(() -> app.showConfirmDialog("Quit?", "Yes", "No")), DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, (int) click(ask(() -> app.showConfirmDialog("Quit?", "Yes", "No")), DialogInterface.BUTTON_NEGATIVE));
		Future<Integer> cancelled = ask(() -> app.showConfirmDialog("Quit?", "Yes", "No"));
		dialog().cancel();
		Host.idle();
		assertEquals(-1, (int) cancelled.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void promptGivesTextEmptyOrNull() throws Exception {
		JNIApp app = start().mApp;
		Future<String> named = ask(() -> app.showPromptDialog("Name", "your name", "OK", "Cancel"));
		((EditText) shadowOf(dialog()).getView()).setText("Ann");
		// Text typed into the prompt's EditText comes back on OK. An untouched field gives ""
		// while Cancel gives null, so a caller can tell an empty answer from a dismissed prompt.
		assertEquals("Ann", click(named, DialogInterface.BUTTON_POSITIVE));
		assertEquals("", click(ask(() -> app.showPromptDialog("Name", "your name", "OK", "Cancel")), DialogInterface.BUTTON_POSITIVE));
		assertNull(click(ask(() -> app.showPromptDialog("Name", "your name", "OK", "Cancel")), DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void menuGivesChosenIndex() throws Exception {
		JNIApp app = start().mApp;
		Object[] items = {"New game", "Load", "Options"};
		Future<Integer> chosen = ask(() -> app.showMenu("Menu", items, "Back"));
		// The list adapter has one row per item, so three rows here; clicking row 2 answers 2, and
		// the Back button answers -1.
		assertEquals(3, dialog().getListView().getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(2);
		Host.idle();
		assertEquals(2, (int) chosen.get(5, TimeUnit.SECONDS));
		assertEquals(-1, (int) click(ask(() -> app.showMenu("Menu", items, "Back")), DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void loginFillsNameAndPassword() throws Exception {
		JNIApp app = start().mApp;
		// login fills the caller's two-slot array in place, slot 0 from the first EditText and
		// slot 1 from the second; it returns 1 for Login and 0 for Cancel.
		Object[] login = new Object[2];
		Future<Integer> answer = ask(() -> app.login("Sign in", "name", "password", login, "Login", "Cancel"));
		ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText("ann");
		((EditText) fields.getChildAt(1)).setText("secret");
		assertEquals(1, (int) click(answer, DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new Object[]{"ann", "secret"}, login);
		assertEquals(0, (int) click(ask(() -> app.login("Sign in", "name", "password", new Object[2], "Login", "Cancel")), DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void pickDateAndTimeWriteChoice() throws Exception {
		JNIApp app = start().mApp;
		// The array holds year, month from 1, and day. Month 5 shows in the picker as 4 because
		// DatePicker months count from 0, and updateDate(2024, 1, 29) is written back as {2024, 2,
		// 29}.
		int[] date = {2020, 5, 17};
		Future<Integer> picked = ask(() -> app.pickDate("Birthday", date, 2030, 12, 31, 2000, 1, 1));
		DatePicker dp = (DatePicker) shadowOf(dialog()).getView();
		assertEquals(4, dp.getMonth());
		dp.updateDate(2024, 1, 29);
		assertEquals(1, (int) click(picked, DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new int[]{2024, 2, 29}, date);
		// The array holds hour and minute; only the hour is changed to 21, so the minute stays 30.
		// Cancel returns 0 and leaves the array as it was.
		int[] time = {9, 30};
		Future<Integer> timed = ask(() -> app.pickTime("Alarm", time));
		((TimePicker) shadowOf(dialog()).getView()).setHour(21);
		assertEquals(1, (int) click(timed, DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new int[]{21, 30}, time);
		assertEquals(0, (int) click(ask(() -> app.pickTime("Alarm", time)), DialogInterface.BUTTON_NEGATIVE));
		assertArrayEquals(new int[]{21, 30}, time);
	}

	@Test
	public void lineInputSendsTextWithButtonCode() throws Exception {
		Host host = start();
		host.mApp.startLineInput(0, "hello", "Cancel", "Send");
		Host.idle();
		((EditText) shadowOf(dialog()).getView()).setText("hello there");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The typed text reaches the engine as nativeOnLineInput with button code 1 for Send; the
		// empty gl task runs before the check so the recorded call can be seen.
		host.gl(() -> {});
		assertTrue(called("nativeOnLineInput(1, hello there)"));
		host.mApp.startLineInput(1, "", "Cancel", "Send");
		Host.idle();
		// stopLineInput closes the dialog that startLineInput opened, with no button being
		// pressed.
		host.mApp.stopLineInput();
		Host.idle();
		assertTrue(!dialog().isShowing());
	}

	@Test
	public void webDialogLoadsUrl() {
		Host host = start();
		host.mApp.openWebDialog("http://localhost/help.html");
		Host.idle();
		// The web dialog is not an AlertDialog, so it is found as the latest plain dialog, and its
		// WebView as the first child of the content view.
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost/help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void hoverEditSendsEditsAndEnds() throws Exception {
		Host host = start();
		host.mApp.hoverEditStart("abc", 10, 20, 300, 40, 0, 0, 1, 24, 40, 0, 0, 1, 0, 0, 0, 1, 0, 0, 5,
				0, 1f, 0f, 0f, 1f);
		Host.idle();
		EditText edit = host.mApp.mDialog.mHoverEdit;
		// The caret starts at index 1 of "abc" after hoverEditStart.
		assertEquals(1, edit.getSelectionStart());
		edit.append("defgh");
		// The IME done action leads to two engine events, codes 1 and 2, each carrying the clipped
		// text.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.gl(() -> {});
		// the length limit of 5 keeps "abcde"
		assertTrue(called("nativeOnHoverEditEvent(1, abcde, "));
		assertTrue(called("nativeOnHoverEditEvent(2, abcde, "));
		// hoverSetText replaces the text. hoverEditEnd returns the current text "xy", writes 1
		// into out[0], clears mHoverEdit and removes the EditText from the game frame.
		host.mApp.hoverSetText("xy", 1);
		Host.idle();
		int[] out = new int[1];
		Future<String> ended = ask(() -> host.mApp.hoverEditEnd(out));
		assertEquals("xy", ended.get(5, TimeUnit.SECONDS));
		assertEquals(1, out[0]);
		assertNull(host.mApp.mDialog.mHoverEdit);
		assertEquals(-1, host.mApp.mGameFrame.indexOfChild(edit));
	}
}
