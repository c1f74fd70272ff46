// Stand-in for the Google Cloud Messaging client: no push service is reached. register() hands back
// a registration id made from the app's package and the sender ids it is given.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final String mPackageName;

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// No network call is made: the id is a name-based UUID of the package and sender ids, so
		// equal inputs always give equal ids, whereas the GCM client asks the service and can fail
		// on network errors.
		String seed = mPackageName + ":" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString().replace("-", "");
	}
}
