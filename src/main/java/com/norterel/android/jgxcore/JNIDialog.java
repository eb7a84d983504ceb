/*
 * Gives the engine dialogs and text input. confirm, prompt, menu, login and the pickers build an
 * AlertDialog on the UI thread through ask and block the caller on an Answer latch until a button,
 * item or dismissal supplies the value. alert, the web dialog and line input do not wait, and line
 * input results are queued back to the GL view's thread. The hover edit is a transparent EditText
 * laid over the game frame: it reports text changes, the return key, its own size and the soft
 * keyboard's height to JNIApp, and hoverEditEnd removes it and hands back its text.
 */
package com.norterel.android.jgxcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 * Dialogs and text input for the engine. The answering dialogs are called on the GL thread: the
 * dialog runs on the UI thread and the caller waits for the user's answer.
 */
public class JNIDialog {
	// hover edit events the engine reads: 1 text changed, 2 return key pressed
	public static final int HOVER_TEXT_CHANGED = 1, HOVER_RETURN = 2;
	// line input codes the engine reads: 0 the left button, 1 the right button
	public static final int LINE_LEFT = 0, LINE_RIGHT = 1;

	private JNIApp mMainApp = null;
	/**
	 * Only one progress dialog, one line-input dialog and one hover edit exist at a time; each new
	 * one replaces the field's previous value.
	 */
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mLineInput = null;
	EditText mHoverEdit = null;
	/**
	 * The last keyboard height reported to the engine, where 0 means hidden; it decides which
	 * keyboard callback fires next.
	 */
	private int mKeyboardHeight = 0;
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = null;

	public JNIDialog(JNIApp app) {
		mMainApp = app;
	}

	/**
	 * One answer, handed from the UI thread to the waiting caller; the first value given wins.
	 */
	private static class Answer {
		private final CountDownLatch mLatch = new CountDownLatch(1);
		private Object mValue = null;
		synchronized void set(Object value) {
			// Only the first set is kept. A button click sets its value and then dismisses the
			// dialog, and the dismiss listener's cancel value is ignored here.
			if(mLatch.getCount() > 0) { mValue = value; mLatch.countDown(); }
		}
		Object await() {
			// An interrupted wait gives null instead of an answer.
			try { mLatch.await(); } catch(InterruptedException e) { return null; }
			return mValue;
		}
	}

	private interface Builder {
		/**
		 * Runs on the UI thread inside ask, and receives the Answer so the buttons it adds can set
		 * it.
		 */
		AlertDialog.Builder build(Answer answer);
	}

	/**
	 * Shows the built dialog on the UI thread and waits for its answer; closing it any other way
	 * answers cancel.
	 */
	private Object ask(final Builder builder, final Object cancel) {
		final Answer answer = new Answer();
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dlg = builder.build(answer).create();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) { answer.set(cancel); }
				});
				dlg.show();
			}
		});
		return answer.await();
	}

	private DialogInterface.OnClickListener answers(final Answer answer, final Object value) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { answer.set(value); }
		};
	}

	private Context context() { return mMainApp.mMainActivity; }

	/**
	 * Unlike most methods here, the progress methods work on the calling thread without posting to
	 * the UI thread.
	 */
	public void showProgressDialog(String text, int max) {
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(context());
		mProgressDialog.setMessage(text);
		mProgressDialog.setCancelable(false);
		// A max below 0, for example -1, gives a spinner without a value; otherwise a horizontal
		// bar runs from 0 to max.
		if(max < 0) {
			mProgressDialog.setIndeterminate(true);
		} else {
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(max);
		}
		mProgressDialog.show();
	}

	public void setProgressValue(int v) {
		if(mProgressDialog != null) { mProgressDialog.setProgress(v); }
	}

	public void dismissProgressDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void alert(final String text, final String btn) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Shown without waiting; the button has no listener and only closes the dialog.
				new AlertDialog.Builder(context()).setMessage(text).setPositiveButton(btn, null).show();
			}
		});
	}

	/**
	 * Returns 0 for the first button, 1 for the second, -1 when cancelled.
	 */
	public int confirm(final String text, final String btn1, final String btn2) {
		// For example, pressing btn2 sets 1, and the dismiss that follows leaves it, so confirm
		// returns 1.
		return (Integer) ask(new Builder() {
			public AlertDialog.Builder build(Answer answer) {
				return new AlertDialog.Builder(context()).setMessage(text)
						.setPositiveButton(btn1, answers(answer, 0))
						.setNegativeButton(btn2, answers(answer, 1));
			}
		}, -1);
	}

	/**
	 * Returns the text entered (empty when none), or null when cancelled or the second button is
	 * pressed.
	 */
	public String prompt(final String title, final String hint, final String btn1, final String btn2) {
		return (String) ask(new Builder() {
			public AlertDialog.Builder build(final Answer answer) {
				final EditText edit = new EditText(context());
				edit.setHint(hint);
				edit.setSingleLine(true);
				return new AlertDialog.Builder(context()).setTitle(title).setView(edit)
						.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { answer.set(edit.getText().toString()); }
						})
						.setNegativeButton(btn2, answers(answer, null));
			}
		}, null);
	}

	/**
	 * Returns the index of the chosen item, -1 on cancel.
	 */
	public int menu(final String title, final Object[] items, final String cancel) {
		final String[] names = new String[items.length];
		// String.valueOf shows each item as its toString; a null item shows as "null".
		for(int i = 0; i < items.length; i++) { names[i] = String.valueOf(items[i]); }
		return (Integer) ask(new Builder() {
			public AlertDialog.Builder build(final Answer answer) {
				return new AlertDialog.Builder(context()).setTitle(title)
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { answer.set(which); }
						})
						.setNegativeButton(cancel, answers(answer, -1));
			}
		}, -1);
	}

	/**
	 * Returns 1 when the first button is pressed, with the name in login[0] and the password in
	 * login[1]; 0 otherwise.
	 */
	public int login(final String title, final String nametext, final String pwdtext, final Object[] login,
			final String btn1, final String btn2) {
		return (Integer) ask(new Builder() {
			public AlertDialog.Builder build(final Answer answer) {
				LinearLayout layout = new LinearLayout(context());
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText name = new EditText(context());
				name.setHint(nametext);
				name.setSingleLine(true);
				// login must hold at least two slots. A non-null login[0] prefills the name, while
				// the password always starts empty.
				if(login[0] != null) { name.setText(String.valueOf(login[0])); }
				final EditText pwd = new EditText(context());
				pwd.setHint(pwdtext);
				pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				layout.addView(name);
				layout.addView(pwd);
				return new AlertDialog.Builder(context()).setTitle(title).setView(layout)
						.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// login is written only here, so on cancel or the second button it
								// keeps what it held.
								login[0] = name.getText().toString();
								login[1] = pwd.getText().toString();
								answer.set(1);
							}
						})
						.setNegativeButton(btn2, answers(answer, 0));
			}
		}, 0);
	}

	private static long millis(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the time fields so the instant is local midnight, and Calendar months count
		// from 0, so month 1 becomes 0.
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	/**
	 * date is {year, month 1-12, day}, in and out. Returns 1 when chosen, 0 when cancelled.
	 */
	public int pickDate(final String title, final int[] date, final int maxyear, final int maxmonth, final int maxday,
			final int minyear, final int minmonth, final int minday) {
		return (Integer) ask(new Builder() {
			public AlertDialog.Builder build(final Answer answer) {
				final DatePicker picker = new DatePicker(context());
				// A year of 0 or less leaves that bound unset.
				if(minyear > 0) { picker.setMinDate(millis(minyear, minmonth, minday)); }
				if(maxyear > 0) { picker.setMaxDate(millis(maxyear, maxmonth, maxday)); }
				// The picker also counts months from 0, so date[1] is lowered here and raised
				// again when read back.
				picker.updateDate(date[0], date[1] - 1, date[2]);
				return new AlertDialog.Builder(context()).setTitle(title).setView(picker)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								date[0] = picker.getYear();
								date[1] = picker.getMonth() + 1;
								date[2] = picker.getDayOfMonth();
								answer.set(1);
							}
						})
						.setNegativeButton(android.R.string.cancel, answers(answer, 0));
			}
		}, 0);
	}

	/**
	 * time is {hour 0-23, minute}, in and out. Returns 1 when chosen, 0 when cancelled.
	 */
	public int pickTime(final String title, final int[] time) {
		return (Integer) ask(new Builder() {
			public AlertDialog.Builder build(final Answer answer) {
				final TimePicker picker = new TimePicker(context());
				picker.setIs24HourView(true);
				picker.setHour(time[0]);
				picker.setMinute(time[1]);
				return new AlertDialog.Builder(context()).setTitle(title).setView(picker)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								time[0] = picker.getHour();
								time[1] = picker.getMinute();
								answer.set(1);
							}
						})
						.setNegativeButton(android.R.string.cancel, answers(answer, 0));
			}
		}, 0);
	}

	private void lineInput(final int code, final String text) {
		// Results go to the GL view's thread, so the engine never receives line input on the UI
		// thread.
		mMainApp.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() { mMainApp.onLineInput(code, text); }
		});
	}

	public void startLineInput(final int multiline, final String defaultText, final String btnLeft, final String btnRight) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// An open line input is closed first, so at most one is on screen.
				if(mLineInput != null) { mLineInput.dismiss(); }
				final EditText edit = new EditText(context());
				edit.setSingleLine(multiline == 0);
				edit.setText(defaultText);
				// Not cancelable, so only its two buttons or stopLineInput close it. The left
				// button is the negative one and reports LINE_LEFT.
				mLineInput = new AlertDialog.Builder(context()).setView(edit).setCancelable(false)
						.setNegativeButton(btnLeft, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { lineInput(LINE_LEFT, edit.getText().toString()); }
						})
						.setPositiveButton(btnRight, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { lineInput(LINE_RIGHT, edit.getText().toString()); }
						}).show();
			}
		});
	}

	public void stopLineInput() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mLineInput != null) {
					mLineInput.dismiss();
					mLineInput = null;
				}
			}
		});
	}

	public void openWebDialog(final String url) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				Dialog dlg = new Dialog(context(), android.R.style.Theme_NoTitleBar_Fullscreen);
				WebView web = new WebView(context());
				// A WebViewClient makes followed links load inside this view instead of leaving
				// the app.
				web.setWebViewClient(new WebViewClient());
				web.getSettings().setJavaScriptEnabled(true);
				dlg.setContentView(web);
				web.loadUrl(url);
				dlg.show();
			}
		});
	}

	/**
	 * The user picks an image, which ends as a JPEG of the screen's size in the temp folder and
	 * reaches the engine like a picked photo.
	 */
	public void openFile() {
		mMainApp.mPhoto.takePhoto(new File(mMainApp.mTempDir, "openfile.jpg").getAbsolutePath(), 0,
				mMainApp.mScreenWidth, mMainApp.mScreenHeight, 0);
	}

	private void hideKeyboard() {
		if(mHoverEdit != null) {
			InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The edit's window token tells the input method which window to hide the keyboard
			// for; with no box, nothing is hidden.
			imm.hideSoftInputFromWindow(mHoverEdit.getWindowToken(), 0);
		}
	}

	/**
	 * The soft keyboard's height is what the window's visible frame loses at the bottom.
	 */
	private void watchKeyboard() {
		final View root = mMainApp.mMainLayout.getRootView();
		mKeyboardHeight = 0;
		mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(mHoverEdit == null) { return; }
				Rect r = new Rect();
				root.getWindowVisibleDisplayFrame(r);
				// The height lost at the bottom of the visible frame. For example, a root 1920
				// high with a visible bottom of 1100 gives 820; max keeps it from going negative.
				int height = Math.max(0, root.getHeight() - r.bottom);
				if(height == mKeyboardHeight) { return; }
				// Going from 0 to a height reports show-up, going to 0 reports hide-down, and any
				// other change reports the new size.
				if(mKeyboardHeight == 0) {
					mMainApp.OnKeyBoardShowUp(height, mHoverEdit.getInputType());
				} else if(height == 0) {
					mMainApp.OnKeyBoardHideDown(0);
				} else {
					mMainApp.OnKeyBoardSize(height, mHoverEdit.getInputType());
				}
				mKeyboardHeight = height;
			}
		};
		// Added for each box; removeHoverEdit takes it off again.
		root.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
	}

	private FrameLayout.LayoutParams place(int x, int y, int w, int h) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		// Margins from the frame's top-left corner give absolute placement at pixel x, y.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.leftMargin = x;
		lp.topMargin = y;
		return lp;
	}

	public void hoverEditStart(final String text, final int x, final int y, final int w, final int h, int px, int py,
			final int cursor, final int fontsize, final int minheight, final int password, final int alignh,
			final int alignv, final int multiline, int buttontype, final int autoresize, final int maxlines, int emoji,
			final int returnkeytype, final int limit, final int selectall, final float r, final float g,
			final float b, final float a) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Any box still open is removed first, including its keyboard listener.
				removeHoverEdit();
				final EditText edit = new EditText(context());
				edit.setBackgroundColor(Color.TRANSPARENT);
				edit.setPadding(0, 0, 0, 0);
				edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				// Colour parts run from 0 to 1 and are scaled to 0–255, so r 0.5 becomes 127.
				edit.setTextColor(Color.argb((int)(a * 255), (int)(r * 255), (int)(g * 255), (int)(b * 255)));
				int type = InputType.TYPE_CLASS_TEXT;
				if(password != 0) { type |= InputType.TYPE_TEXT_VARIATION_PASSWORD; }
				if(multiline != 0) { type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE; }
				edit.setInputType(type);
				if(multiline != 0) {
					if(maxlines > 0) { edit.setMaxLines(maxlines); }
				} else {
					edit.setSingleLine(true);
				}
				// alignh: 0 left, 1 centre, 2 right; alignv: 0 top, 1 centre, 2 bottom
				int[] hg = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
				int[] vg = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
				// Out-of-range values are clamped, so alignh 5 aligns right and -1 aligns left.
				edit.setGravity(hg[Math.max(0, Math.min(2, alignh))] | vg[Math.max(0, Math.min(2, alignv))]);
				// A limit of 0 or less leaves the length uncapped.
				if(limit > 0) { edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); }
				// returnkeytype: 0 done, 1 go, 2 next, 3 search, 4 send
				int[] actions = {EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
						EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND};
				// Clamped like the alignment, so an unknown value above 4 becomes send.
				edit.setImeOptions(actions[Math.max(0, Math.min(4, returnkeytype))]);
				// The text is set before the watcher is added, so the starting text raises no
				// change event.
				edit.setText(text);
				if(selectall != 0) {
					edit.selectAll();
				} else {
					// The cursor is clamped to the text, so "abc" with a cursor of 10 puts it at
					// 3.
					edit.setSelection(Math.max(0, Math.min(cursor, edit.length())));
				}
				edit.setLayoutParams(place(x, y, w, autoresize != 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : h));
				// With autoresize the height wraps the text but stays at least the larger of
				// minheight and h.
				if(autoresize != 0) { edit.setMinHeight(Math.max(minheight, h)); }
				edit.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) {
						// After every change, the engine gets the whole text and the cursor
						// position.
						mMainApp.onHoverEditEvent(HOVER_TEXT_CHANGED, s.toString(), edit.getSelectionStart());
					}
				});
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						mMainApp.onHoverEditEvent(HOVER_RETURN, v.getText().toString(), edit.getSelectionStart());
						// Returning true marks the editor action as handled here.
						return true;
					}
				});
				if(autoresize != 0) {
					edit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
							// The engine hears only of real size changes, not of every layout
							// pass.
							if(right - left != or - ol || bottom - top != ob - ot) {
								mMainApp.OnEditBoxSize(right - left, bottom - top);
							}
						}
					});
				}
				// Set before watchKeyboard, whose listener ignores layouts while no box exists.
				mHoverEdit = edit;
				mMainApp.mGameFrame.addView(edit);
				edit.requestFocus();
				watchKeyboard();
				InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	private String[] removeHoverEdit() {
		if(mHoverEdit == null) { return null; }
		// Text and cursor are read before the box goes away; the cursor travels as a string in the
		// same array.
		String[] result = {mHoverEdit.getText().toString(), String.valueOf(mHoverEdit.getSelectionStart())};
		hideKeyboard();
		mHoverEdit.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
		mMainApp.mGameFrame.removeView(mHoverEdit);
		mHoverEdit = null;
		// The listener is already gone and would not report the keyboard closing, so hide-down is
		// sent here if it was open.
		if(mKeyboardHeight > 0) {
			mKeyboardHeight = 0;
			mMainApp.OnKeyBoardHideDown(0);
		}
		return result;
	}

	/**
	 * Removes the box and returns its text, with the cursor in out[0]; null when none is open.
	 */
	public String hoverEditEnd(final int[] out) {
		final Answer answer = new Answer();
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() { answer.set(removeHoverEdit()); }
		});
		// Waits for the UI thread to remove the box, so, like ask, this must not be called on that
		// thread.
		String[] result = (String[]) answer.await();
		if(result == null) { return null; }
		// out is filled only when it has room; the text is returned either way.
		if(out != null && out.length > 0) { out[0] = Integer.parseInt(result[1]); }
		return result[0];
	}

	public void hoverAdjustPos(final int x, final int y) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mHoverEdit == null) { return; }
				// Only the margins change, so the box keeps its size.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHoverEdit.getLayoutParams();
				lp.leftMargin = x;
				lp.topMargin = y;
				mHoverEdit.setLayoutParams(lp);
			}
		});
	}

	public void hoverSetText(final String text, final int pos) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mHoverEdit == null) { return; }
				// setText fires the text watcher, so the engine also receives a text-changed event
				// for this.
				mHoverEdit.setText(text);
				// The position is clamped to the new text's length.
				mHoverEdit.setSelection(Math.max(0, Math.min(pos, mHoverEdit.length())));
			}
		});
	}

	public void onPause() {
		// Only the keyboard is hidden; the hover edit stays in place.
		hideKeyboard();
	}
}
