/*
 * Base activity that, on every resume, looks up a crash manager class by reflection and calls its
 * static register method with this activity; any failure is ignored.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Activity;
import android.content.Context;

public class AbstractActivity extends Activity {
  @Override
  protected void onResume () {
    super.onResume();

    try {
      Class.forName("net.hockeyapp.android.CrashManager").getMethod("register", Context.class).invoke(null, this);
    }
    catch (Exception e) {}
  }
}
