/*
 * Handles push intents handed over by GcmBroadcastReceiver on the IntentService worker thread.
 * onHandleIntent reads the message type and calls sendNotification for regular messages that carry
 * extras. It always releases the receiver's wake lock afterwards. sendNotification maps the "view"
 * value to an action and extras on an intent for MainActivity, then posts a notification with the
 * message text and optional sound.
 */
package com.belvibex.coisas;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted with this id, so a new one replaces any still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Filter messages based on message type; only regular messages produce a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        		// ignored
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        		// ignored
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	sendNotification(extras);
                Utils.LogDebug("GCM RECEIVED", " "+extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle data) {
        String msg = data.getString("message");
        String view = data.getString("view");
        
        try{
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // item, message_inbox and search_alert choose the screen; any other value opens
        // MainActivity with no action set.
        if(view.equals("item")){
        	intent.setAction(Constants.NOTIFICATION_ACTION_BUSINESS);
        	intent.putExtra("auction_id", data.getString("item_id"));
        }
        else if(view.equals("message_inbox")){
        	intent.setAction(Constants.NOTIFICATION_ACTION_MESSAGES);
        }
        else if(view.equals("search_alert")){
        	intent.setAction(Constants.NOTIFICATION_ACTION_SEARCH);
        	intent.putExtra("category_id", data.getString("category_id"));
        	intent.putExtra("search", data.getString("search"));
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras with those of the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_large_gcm);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_gcm)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);
        
        // The sound flags arrive as strings, and only "1" counts as true.
        boolean with_sound = data.getString("with_sound").equals("1")?true:false;
        boolean with_custom_sound = data.getString("with_custom_sound").equals("1")?true:false;
        
        if(with_sound){
        	if(with_custom_sound){
        		// Custom sound is a resource URI inside this app's package (res/drawable/coisas_alert.wav).
        		mBuilder.setSound(Uri.parse("android.resource://com.belvibex.coisas/drawable/coisas_alert"));
        	}
           	else{
        		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        	}
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        
    }
}
