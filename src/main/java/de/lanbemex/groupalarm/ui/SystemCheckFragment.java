/*
 * Shows a system check screen where each toggle stands for a permission group and two read-only
 * toggles show network and service state. onCreateView ties each group's toggle to its permission
 * array through the view tag. A click requests the permissions on Android 6.0 and up, or only
 * re-evaluates them below that, and then enables Wi-Fi and starts the CommService connection.
 * refreshPermissions recomputes every toggle from the granted permissions and, for the contacts
 * group, checks for the fixed numbers and stores them. onCreateView must run first, since onResume
 * and the receiver use the activity and layout it sets.
 */
package de.lanbemex.groupalarm.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SystemCheckFragment extends Fragment implements View.OnClickListener {
	
	// numbers that are stored as a "GroupAlarm" contact when missing
	private static final String[] CONTACTS = {"0160 00000001", "0170 0000002", "0170 0000003", "0170 0000004", "0170 0000005", "0180 0000000006", "+49 490000000000 007", "0200 000008"};
	
	private Activity activity;
	private View layout;
	
	private CompoundButton connectionButton;
	private CompoundButton serviceButton;
	
	private CommService commService;
	
	/**
	 * Row i is the permission group for the toggle CHECKS[i], and the row array itself becomes
	 * that toggle's tag.
	 */
	private static final String[][] GROUPS = {
			new String[]{
					Manifest.permission.READ_PHONE_STATE,
			},
			new String[]{
					Manifest.permission.CAMERA,
			},
			new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
			},
			new String[]{
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS,
			}
	};
	
	/**
	 * Must keep the same length and order as GROUPS, because the loop in onCreateView indexes both
	 * with one counter bounded by GROUPS.length.
	 */
	private static final int[] CHECKS = {
			R.id.phone,
			R.id.camera,
			R.id.storage,
			R.id.contacts,
	};
	
	/**
	 * True from API 23 on, where permissions are requested at runtime; below that they are granted
	 * at install, so clicks only re-read the current state.
	 */
	private static final boolean PROMPT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.systemcheck, container, false);
		
		activity = getActivity();
		activity.setActionBar(layout.findViewById(R.id.toolbar));
		activity.getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));
		
		for(int i = 0; i < GROUPS.length; i++) {
			CompoundButton b = layout.findViewById(CHECKS[i]);
			b.setTag(GROUPS[i]);
			b.setOnClickListener(this);
		}
		
		
		connectionButton = layout.findViewById(R.id.connection);
		// These two toggles are status indicators, so taps must not flip them.
		connectionButton.setClickable(false);
		
		serviceButton = layout.findViewById(R.id.service);
		serviceButton.setClickable(false);
		
		View hint = layout.findViewById(R.id.systemcheck);
		// The hint requests every group at once; below API 23 there is nothing to request, so it
		// is hidden.
		if(PROMPT) {
			hint.setOnClickListener(this);
		} else {
			hint.setVisibility(View.GONE);
		}
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// On first launch the hint's click handler runs once, even when the hint is hidden, and
		// the stored flag stops it from running again.
		if(!sharedPreferences.getBoolean("pref_started", false)) {
			hint.callOnClick();
			sharedPreferences.edit().putBoolean("pref_started", true).apply();
		}
		
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		activity.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Called with no arguments, so `requested` is empty: no contact is inserted and no dialog
		// appears, and only the current state is shown.
		refreshPermissions();
		checkConnections();
	}
	
	@Override
	public void onStop() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example when onStop runs without a matching onResume.
			activity.unregisterReceiver(connectionReceiver);
		} catch(IllegalArgumentException e) {
			// ignore
		}
		
		super.onStop();
	}
	
	private void checkConnections() {
		commService = CommService.getSingleton(activity);
		
		serviceButton.setChecked(true);
	}
	
	private void startConnections() {
		// If there is no WifiManager, the method returns early, so the connection is not started
		// either.
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifi != null) {
			wifi.setWifiEnabled(true);
		} else {
			return;
		}
		
		// commService stays null until checkConnections has run in onResume.
		if(commService != null) {
			commService.startConnection();
			serviceButton.setChecked(true);
		}
	}
	
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// Checked while the active network is connected or connecting, and unchecked when it
			// is disconnected or there is no active network.
			if(networkInfo != null) {
				if(networkInfo.isConnectedOrConnecting()) {
					if(connectionButton != null) {
						connectionButton.setChecked(true);
					}
				} else if(connectionButton != null) {
					connectionButton.setChecked(false);
				}
			} else {
				if(connectionButton != null) {
					connectionButton.setChecked(false);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// The hint asks for all groups flattened into one array; any other toggle asks only for
		// the group stored in its tag.
		String[] permissions = (String[]) (v.getId() == R.id.systemcheck ? Utils.flatten(GROUPS) : v.getTag());
		if(PROMPT) {
			requestPermissions(permissions, 0);
			startConnections();
		} else {
			refreshPermissions(permissions);
			startConnections();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// The permissions from the result act as `requested`, so contact insertion and the hint
		// dialog apply only to what was just asked for.
		refreshPermissions(permissions);
	}
	
	private void refreshPermissions(String... requested) {
		boolean prompted = false;
		// Each group starts as satisfied and loses that on its first permission that is not
		// granted.
		for(String[] group : SystemCheckFragment.GROUPS) {
			boolean show = true;
			
			for(String permission : group) {
				boolean wasRequested = Utils.contains(requested, permission);
				
				if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					// A permission that was requested, is still denied and has no rationale to
					// show sets `prompted`, which leads to the hint dialog after the loop.
					if(PROMPT && wasRequested && !shouldShowRequestPermissionRationale(permission)) {
						prompted = true;
					}
					
					show = false;
					break;
				} else if(permission.equals(Manifest.permission.READ_CONTACTS)) {
					ContentResolver contentResolver = activity.getContentResolver();
					
					for(String number : CONTACTS) {
						try(Cursor cursor = contentResolver.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.NUMBER + "=\"" + number + "\"",
								null,
								null)) {
							// No row means the number is missing; it is inserted only when this
							// group was requested, otherwise the group counts as unsatisfied.
							if(!cursor.moveToNext()) {
								if(wasRequested) {
									// One batch inserts a raw contact and then its name and mobile
									// number rows; back reference 0 points those rows at the raw
									// contact's new id.
									contentResolver.applyBatch(ContactsContract.AUTHORITY, new ArrayList<>(Arrays.asList(
											ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
													.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
													.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
													.build(),
											ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
													.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
													.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
													.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "GroupAlarm")
													.build(),
											ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
													.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
													.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
													.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
													.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
													.build()
									)));
								} else {
									show = false;
									break;
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							show = false;
						}
					}
					
					// Once every number is present, the group's permission loop ends here.
					if(show) break;
				}
			}
			
			// The row array is the same object that was set as the tag, so this finds that group's
			// toggle; an unsatisfied toggle stays clickable so the user can retry.
			CompoundButton button = layout.findViewWithTag(group);
			button.setChecked(show);
			button.setClickable(!show);
		}
		
		if(prompted) {
			new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.hint))
					.setMessage(getString(R.string.fragment_systemcheck_dialog_message))
					.setNeutralButton(R.string.ok, null)
					.show();
		}
	}
	
}
