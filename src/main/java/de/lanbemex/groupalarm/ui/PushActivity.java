/*
 * Screen for one received message, taken from the intent extra KEY_MESSAGE_OBJ. Depending on the
 * setting of the message's type, it wakes the screen and shows over the lock screen, then shows
 * the type's image, the time and the text. A tap on yes or no passes the answer through
 * CommService: to the call first if the message is a call, then as the user's response, and
 * finally the alarm is cancelled. The activity closes as soon as either listener method is called.
 */
package de.lanbemex.groupalarm.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Answer;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.io.MessageType;
import de.lanbemex.groupalarm.io.PrefUtils;
import de.lanbemex.groupalarm.io.ResponseListener;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;

/**
 * Shows a received message and sends the user's yes or no to it.
 */
public class PushActivity extends AbstractActivity implements View.OnClickListener, ResponseListener<Void> {
  public static final String KEY_MESSAGE_OBJ = "KEY_MESSAGE_OBJ";
  private Message message;

  @Override
  protected void onCreate (@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.message = getIntent().getParcelableExtra(KEY_MESSAGE_OBJ);

    // typedPreferences returns null for a type without settings; in that case, and when the
    // setting was never stored, the screen is turned on and shown over the lock screen.
    SharedPreferences prefs = PrefUtils.typedPreferences(this, this.message.type);
    if (prefs == null || prefs.getBoolean("pref_unlock_screen", true))
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    setContentView(R.layout.activity_push);
    ((ImageView)findViewById(R.id.push_image)).setImageResource(this.message.getType().circleRes);
    ((TextView)findViewById(R.id.push_time)).setText(DateTimeUtils.formatMilliseconds(this.message.time));
    TextView text = findViewById(R.id.push_text);
    // Needed so that links in the message text react to taps.
    text.setMovementMethod(LinkMovementMethod.getInstance());
    text.setText(this.message.text);
    findViewById(R.id.push_yes).setOnClickListener(this);
    findViewById(R.id.push_no).setOnClickListener(this);
  }

  @Override
  public void onClick (View view) {
    // Only the two buttons have this listener, so any view other than push_yes means no.
    Answer answer = view.getId() == R.id.push_yes ? Answer.ANSWER_YES : Answer.ANSWER_NO;
    CommService service = CommService.getSingleton(this);
    // For a call, the message id holds the number the call was shown under, so it is parsed back
    // to the int that answer takes.
    if (this.message.getType() == MessageType.TYPE_CALL)
      service.answer(Integer.parseInt(this.message.id), answer);
    // This activity is the listener, so its response or error method ends the screen.
    service.sendUserResponse(this, this.message, answer, null, this);
    service.cancelAlarm(this.message);
  }

  @Override
  public void response (Void result) {
    // finish goes through runOnUiThread, so it runs on the main thread whatever thread calls the
    // listener.
    runOnUiThread(this::finish);
  }

  /**
   * Reached when the SMS fallback is declined, so the screen closes then too.
   */
  @Override
  public void error (Throwable error) {
    runOnUiThread(this::finish);
  }
}
