// Stands in for Google Play services (cloud messaging, GCM): registration makes an id on the
// device and contacts nothing; the message type is read from the received intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** A new registration id made on this device, whatever the sender ids. */
	public String register(String... senderIds) {
		return "device-" + UUID.randomUUID();
	}

	/** The "message_type" extra; a plain message carries none and is MESSAGE_TYPE_MESSAGE. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
