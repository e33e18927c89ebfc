/*
 * PIN step of login. As soon as it opens, it asks the communication service to send an SMS code to
 * the phone number from the intent extra. It submits the entered PIN with itself as the
 * registration listener. The listener callbacks set a result code and finish, so
 * LoginPhoneActivity can decide what comes next.
 */
package de.lanbemex.groupalarm.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;

public class LoginPinActivity extends AbstractActivity implements View.OnClickListener, TextView.OnEditorActionListener, CommService.RegistrationListener {
  public static final String EXTRA_PHONE = "de.lanbemex.groupalarm.intent.extra.phone";
  /**
   * A custom code distinct from RESULT_OK and RESULT_CANCELED, checked by LoginPhoneActivity.
   */
  public static final int RESULT_REGISTRATION_NEEDED = 2001;
  private TextView pinView;

  @Override
  protected void onCreate (@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.login_pin);
    this.pinView = findViewById(R.id.login_pin);
    this.pinView.setOnEditorActionListener(this);
    findViewById(R.id.login_pin_cancel).setOnClickListener(this);
    findViewById(R.id.login_pin_resend).setOnClickListener(this);
    findViewById(R.id.info).setOnClickListener(this);
    getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));

    // A code is requested on every creation; the resend button repeats the same request.
    sendSms();
  }

  @Override
  public void onClick (View view) {
    switch (view.getId()) {
      case R.id.info:
        new AlertDialog.Builder(this)
          .setTitle(R.string.dialog_welcome_title)
          .setMessage(R.string.dialog_welcome)
          .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
          .show();
        break;

      case R.id.login_pin_cancel:
        // Going back finishes with the default RESULT_CANCELED, which the phone screen ignores.
        onBackPressed();
        break;

      case R.id.login_pin_resend:
        sendSms();
        break;
    }
  }

  @Override
  public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
    submitForm();
    return true;
  }

  private void sendSms () {
    String phone = getIntent().getStringExtra(EXTRA_PHONE);
    // An all-whitespace number sends no request.
    if (!phone.trim().isEmpty()) {
      CommService.getSingleton(this).onRequestSMSCode(phone);
    }
  }

  private void submitForm () {
    String pin = this.pinView.getText().toString().trim();
    // An empty PIN is ignored without feedback.
    if (!pin.isEmpty())
      CommService.getSingleton(this).onSubmitSMSCode(this, pin);
  }

  @Override
  public void onRegistrationSucceed () {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onDeviceRegistrationNeeded () {
    setResult(RESULT_REGISTRATION_NEEDED);
    finish();
  }
}
