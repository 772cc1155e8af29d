/*
 * Stand-in for the GCM client helper (Google's push registration service), which cannot be had
 * here. The device and manifest checks accept; register() gives this install a registration id
 * at once and keeps it, as the service would after its round trip.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString("regId", "APA91" + UUID.randomUUID().toString().replace("-", "")).commit();
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}
}
