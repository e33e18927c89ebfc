/*
 * Entry screen for logging in. It starts the communication service and hands any push message from
 * the launch intent to the messaging handler. If the device is already registered, it connects and
 * goes straight to MainActivity. Otherwise it asks for a phone number and opens LoginPinActivity
 * for a result. OK continues to the main screen, "registration needed" shows a hint dialog, and
 * any other result leaves the user here.
 */
package de.lanbemex.groupalarm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.FirebaseMessagingService;

public class LoginPhoneActivity extends AbstractActivity implements View.OnClickListener, TextView.OnEditorActionListener {
  private TextView phoneView;

  @Override
  protected void onCreate (@Nullable Bundle savedInstanceState) {
    // The message extra is handled before the screen is built.
    String message = getIntent().getStringExtra("message");
    if (message != null)
      FirebaseMessagingService.onMessageReceived(this, message);
    super.onCreate(savedInstanceState);

    getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));

    CommService.getSingleton(this).performStart();
    setContentView(R.layout.login_phone);
    this.phoneView = findViewById(R.id.login_phone);
    this.phoneView.setOnEditorActionListener(this);
    findViewById(R.id.login_phone_send).setOnClickListener(this);
    findViewById(R.id.info).setOnClickListener(this);

    // Registered devices skip the login form entirely.
    if (!CommService.getSingleton(this).needsRegistering()) {
      CommService.getSingleton(this).startConnection();
      next();
    }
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

      case R.id.login_phone_send:
        submitForm();
        break;
    }
  }

  @Override
  public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
    // Any editor action submits, and returning true consumes it.
    submitForm();
    return true;
  }

  private void submitForm () {
    String phone = this.phoneView.getText().toString().trim();
    if (phone.isEmpty()) {
      Toast.makeText(this, getString(R.string.activity_login_phone_no_number), Toast.LENGTH_SHORT).show();
    }
    else {
      Intent intent = new Intent(this, LoginPinActivity.class);
      intent.putExtra(LoginPinActivity.EXTRA_PHONE, phone);
      // The request code is not checked in onActivityResult; only the result code matters.
      startActivityForResult(intent, 0);
    }
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Other results, such as a cancelled PIN screen, leave the phone form open for another try.
    if (resultCode == RESULT_OK)
      next();
    else if (resultCode == LoginPinActivity.RESULT_REGISTRATION_NEEDED)
      new AlertDialog.Builder(this)
        .setTitle(R.string.state_registration)
        .setMessage(R.string.dialog_welcome)
        .setPositiveButton(R.string.ok, (dialog, which) -> {
          dialog.dismiss();
        })
        .show();
  }

  private void next () {
    finish();
    // Reuses this activity's own intent so its extras reach MainActivity, and finishes first so
    // Back does not return to login.
    startActivity(getIntent().setClass(this, MainActivity.class));
  }

  @Override
  protected void onResume () {
    super.onResume();
  }

  @Override
  protected void onPause () {
    super.onPause();
  }

  @Override
  protected void onDestroy () {
    super.onDestroy();
  }
}
