/*
 * Posts and cancels system notifications, and shows toasts from any thread. show either reuses a
 * notification the caller passed back from an earlier call or builds a new bare one. It then sets
 * flags, the intent and the ticker, adds sound, vibration and lights only when replacing, and
 * posts the result under notifNo. Returning the object lets the caller pass it in again for quiet
 * updates.
 */
package com.soltevo.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

public class Notifier {
	static public Notification show(String title,Context context, Intent intent, int icon, int notifNo, boolean enableSound, boolean autoCancel, RemoteViews contentView, boolean onlyAlertOnce, boolean replaceExisting, Notification notification, boolean ongoingEvent, boolean enableVibrate, boolean enableLights, int lightsColorForDevice) {
		NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Replacing cancels the old notification first and forces a fresh build, even if a
		// notification was passed in.
		if(replaceExisting)
			mNotificationManager.cancel(notifNo);
		if(notification==null||replaceExisting)
			notification=buildNotification(title, context, intent, icon, notifNo, autoCancel, contentView);
		// One pending intent per notification, holding the extras of the latest call.
		PendingIntent contentIntent=PendingIntent.getActivity(context, notifNo,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		// Flags are OR-ed onto the notification's existing ones, so earlier flags stay set on a
		// reused object. Each call adds exactly one of auto-cancel, ongoing or no-clear, in that
		// priority.
		if(autoCancel)
			notification.flags|=Notification.FLAG_AUTO_CANCEL;
		else
			if(ongoingEvent)
				notification.flags|=Notification.FLAG_ONGOING_EVENT;
		else
				notification.flags|=Notification.FLAG_NO_CLEAR;		
		notification.tickerText=title;
		if(contentView!=null)
		{
			notification.contentView=contentView;
		}
		notification.contentIntent=contentIntent;
		// Cleared on each call, so a reused notification keeps sound, vibration or lights only
		// when this call is also a replacement.
		notification.defaults=0;
		// sound, vibration and lights only when the notification is replaced
		if (enableSound&&replaceExisting) {
			UiUtils.logDebug("Notifier", "Enabled Sound notifications");
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
        if (enableVibrate&&replaceExisting) {
        	UiUtils.logDebug("Notifier", "Enabled Vibrate notifications");
        	notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (enableLights&&replaceExisting) {
        	UiUtils.logDebug("Notifier", "Enabled Light notifications");
        	// Blue, red and green map to plain RGB values with a zero alpha byte; any other colour
        	// falls back to the blue value.
        	if(lightsColorForDevice==Color.BLUE)
        		notification.ledARGB=0xff;
        	else
        		if(lightsColorForDevice==Color.RED)
	        		notification.ledARGB=0xff0000;
        		else
        			if(lightsColorForDevice==Color.GREEN)
        				notification.ledARGB=0xff00;
        			else
        				notification.ledARGB=0xff;
        	// The LED is lit for one second and off for seven in each cycle.
        	notification.ledOnMS=1000;
        	notification.ledOffMS=7000;
        	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
		if(onlyAlertOnce)
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		try
		{
			// A failure to post is logged and swallowed; the notification is still returned.
			mNotificationManager.notify(notifNo, notification);
		}
		catch(Exception e)
		{
			UiUtils.logError("Notifier", "Could not notify: "+e);
		}
		return notification;
	}
	
	static public void showToast(final Context context, final String msg) {
		// Posting to the context's main looper lets callers on background threads show the toast;
		// the string concatenation turns a null msg into the text "null".
		Handler mHandler = new Handler(context.getMainLooper());
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	UiUtils.showLongBottomToast(context, ""+msg);
		    }
		};
		mHandler.post(myRunnable);
	}
	
	@SuppressWarnings("deprecation")
	static public Notification buildNotification(String title,Context context, Intent intent, int icon, int notifNo, boolean autoCancel, RemoteViews contentView){
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		// Only the icon, ticker and current time are set on the builder.
		return builder.setSmallIcon(icon)
		   .setTicker(""+title)
		   .setWhen(System.currentTimeMillis())
		   .build(); 
	}

	
	static public void cancelNotification(Context context, int id)
	{
		 NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		 mNotificationManager.cancel(id);
	}
	static public void cancelAll2(Context context)
	{
		NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not just one id.
		mNotificationManager.cancelAll();
	}
}
