package de.lanbemex.groupalarm.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.Button;

import de.lanbemex.groupalarm.dialogs.FreeformTextDialog;
import de.lanbemex.groupalarm.io.Message;

/**
 * Button to answer a message again with a text, shown while the message can still be edited.
 */
public class EditButton extends Button {

	public EditButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param onRefreshListener told when the dialog closes, so the list can be loaded again
	 */
	public void set(Message message, SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
		// Hidden for messages that can't be edited; the click listener is set either way.
		setVisibility(message.isEditable() ? VISIBLE : GONE);
		setOnClickListener(v -> {
			FreeformTextDialog dialog = new FreeformTextDialog();
			dialog.context = getContext();
			dialog.mMessage = message;
			dialog.onRefreshListener = onRefreshListener;
			// Needs an Activity context; any other context makes the cast throw
			// ClassCastException.
			dialog.show(((Activity) getContext()).getFragmentManager(), "edit");
		});
	}
}
