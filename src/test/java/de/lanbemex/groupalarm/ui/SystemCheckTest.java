/*
 * Opens MainActivity on tab 4 and checks that the first start requests five permissions in a fixed
 * order, and that after one is granted and the screen resumes, its switch shows it as granted and
 * locked.
 */
package de.lanbemex.groupalarm.ui;

import android.Manifest;
import android.widget.CompoundButton;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system check asks for every permission on its first start and shows what is granted.
 */
public class SystemCheckTest extends AppHarness {

	@Test
	public void firstStartAsksForAllPermissionsAndShowsTheGrantedOnes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new android.content.Intent().putExtra(MainActivity.EXTRA_TAB, 4)).setup();
		MainActivity activity = controller.get();
		// Robolectric records the permission request as a started activity, with the names in this
		// extra; the list compare also checks their order.
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
				Arrays.asList(shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Pausing and resuming makes the screen read the granted permissions again.
		controller.pause().resume();
		CompoundButton camera = activity.findViewById(R.id.camera);
		assertTrue(camera.isChecked());
		// A granted permission can't be switched off from here.
		assertFalse(camera.isClickable());
		assertFalse(((CompoundButton) activity.findViewById(R.id.phone)).isChecked());
		// The service switch is expected checked even though it is not one of the requested
		// permissions.
		assertTrue(((CompoundButton) activity.findViewById(R.id.service)).isChecked());
	}
}
