package de.lanbemex.groupalarm.utilities

import android.content.Context
import android.preference.PreferenceManager
import com.google.firebase.iid.FirebaseInstanceId
import java.util.UUID

/***
 * Creates deterministic pseudo-UIDs from Firebase InstanceIDs, falling back to a random UUID when the stored ID is blank.
 * @param context Application Context
 */
fun getDeviceId(context: Context): String {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // The Firebase ID is fetched on every call as the default, but its stored value wins, so the
    // first ID ever saved stays fixed.
    val iid = preferences.getString("cata_compat_uid", FirebaseInstanceId.getInstance().id)
    preferences.edit().putString("cata_compat_uid", iid).apply()
    return if (!iid.isBlank()) {
        // Name-based UUID (version 3), so the same stored ID always yields the same result.
        UUID.nameUUIDFromBytes(iid.toByteArray(Charsets.UTF_8)).toString()
    } else {
        // A random result is not stored and changes on every call.
        UUID.randomUUID().toString()
    }
}
