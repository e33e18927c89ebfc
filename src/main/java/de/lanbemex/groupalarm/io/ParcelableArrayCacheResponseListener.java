/*
 * Wraps a ResponseListener so that each successful array is cached and replayed when a later
 * request fails. response passes the array on first, then stores it under key in the default
 * preferences as a Base64 string of a marshalled Parcel. error decodes that string and replays it
 * through response, reporting the original error only if nothing usable is cached.
 */
package de.lanbemex.groupalarm.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;

public class ParcelableArrayCacheResponseListener<T extends Parcelable> implements ResponseListener<T[]> {
	private final SharedPreferences prefs;
	private final String key;
	private final ResponseListener<T[]> base;
	private final Parcelable.Creator<T> creator;
	
	public ParcelableArrayCacheResponseListener(Context c, String key, Parcelable.Creator<T> creator, ResponseListener<T[]> base) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(c);
		this.key = key;
		this.creator = creator;
		this.base = base;
	}

	@Override
	public void response(T[] response) throws Exception {
		// If the wrapped listener throws, nothing is cached.
		base.response(response);
		
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeTypedArray(response, 0);
			byte[] bytes = parcel.marshall();
			prefs.edit().putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply();
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public void error(Throwable e) {
		Parcel parcel = Parcel.obtain();
		try {
			byte[] bytes = Base64.decode(prefs.getString(key, null), Base64.DEFAULT);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			response(parcel.createTypedArray(creator));
		} catch (Exception ex) {
			base.error(e); //Pass on the original error
		} finally {
			parcel.recycle();
		}
	}
}
