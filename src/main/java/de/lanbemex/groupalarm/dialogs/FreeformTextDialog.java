/*
 * Asks the user for free text in a dialog fragment and sends it to the server with a yes or no
 * answer. The message survives recreation through the saved-instance bundle. The soft keyboard is
 * forced open on resume unless a hardware keyboard exists, and hidden on dismiss. An optional
 * listener triggers a refresh whenever the dialog closes.
 */
package de.lanbemex.groupalarm.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Answer;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Message;

/**
 * The caller must set context before the dialog is created; mMessage and onRefreshListener are
 * also set from outside. Rebuilt by the system, the dialog takes its activity as context and the
 * message from its saved state.
 */
public class FreeformTextDialog extends DialogFragment {
	public Context context;
	public Message mMessage;
	private EditText mInput;
	public SwipeRefreshLayout.OnRefreshListener onRefreshListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation only the message is restored; onRefreshListener is not saved and stays
		// null.
		if (savedInstanceState != null) {
			context = getActivity();
			mMessage = savedInstanceState.getParcelable("message");
		}

		mInput = new EditText(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		mInput.setLayoutParams(lp);

		// Both answer buttons send whatever text is in the field, even if it is empty; the neutral
		// button sends nothing and just closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.dialog_enter_text))
				.setView(mInput)
				.setPositiveButton(context.getString(R.string.dialog_freeformtext_yes), (a, b) -> handleUserResponse(mMessage, Answer.ANSWER_YES, mInput.getText()))
				.setNegativeButton(context.getString(R.string.dialog_freeformtext_no), (a, b) -> handleUserResponse(mMessage, Answer.ANSWER_NO, mInput.getText()))
				.setNeutralButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateDialog.
		outState.putParcelable("message", mMessage);
	}

	@Override
	public void onResume() {
		super.onResume();

		mInput.requestFocus();

		// KEYBOARD_NOKEYS means there is no physical keyboard, so only then is the on-screen
		// keyboard forced visible.
		boolean hasHardwareKeyboard = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

		Window window = getDialog().getWindow();
		if (window != null && !hasHardwareKeyboard) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mInput, 0);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// getDialog() may be null here, so the window is checked before hiding the keyboard.
		Window window = getDialog() != null ? getDialog().getWindow() : null;
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
		}

		// Runs on every close, including cancel and the back key, not only after an answer was
		// sent.
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void handleUserResponse(Message message, Answer answer, CharSequence text) {
		CommService.getSingleton(context).sendUserResponse(context, message, answer, text.toString(), null);
	}
}
