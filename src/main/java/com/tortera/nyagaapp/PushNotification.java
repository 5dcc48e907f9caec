/*
 * Obtains a push registration id once and turns incoming push broadcasts into notifications. Init
 * registers on a background thread and commits the id to private preferences, which
 * getStoredRegistrationId reads back; once an id is stored, later Init calls return at once.
 * onReceive posts a notification whose tap opens the main activity.
 */
package com.tortera.nyagaapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.gcm.GoogleCloudMessaging;

// Registers the app with Google Cloud Messaging, keeps its registration id, and shows what GCM sends.
public class PushNotification extends BroadcastReceiver
{
	static final String PROPERTY_REG_ID = "registrationId";
	static final String CHANNEL_ID = "push";
	/**
	 * Guards only this instance against a second concurrent registration. It is cleared on failure
	 * so a later Init can retry, and it stays set after success.
	 */
	private volatile boolean m_registering = false;
	
	public void Init( Activity activity )
	{
		// The thread keeps the application context, so the activity itself is not held while
		// registering.
		final Context context = activity.getApplicationContext();
		// Either condition skips registration: one is already running, or an earlier run stored a
		// non-empty id.
		if ( m_registering || getStoredRegistrationId( context ).length() > 0 ) return;
		
		m_registering = true;
		new Thread( new Runnable() {
			public void run()
			{
				try
				{
					String regId = GoogleCloudMessaging.getInstance( context ).register( GCMDefine.SENDER_ID );
					// commit writes synchronously, so the id is in preferences before the thread
					// ends.
					getPreferences( context ).edit().putString( PROPERTY_REG_ID, regId ).commit();
					Log.d( "PushNotification", "registration id: " + regId );
				}
				catch ( IOException e )
				{
					Log.e( "PushNotification", "registration failed: " + e.getMessage() );
					m_registering = false;
				}
			}
		}).start();
	}
	
	public String getStoredRegistrationId( Context context )
	{
		return getPreferences( context ).getString( PROPERTY_REG_ID, "" );
	}
	
	private static SharedPreferences getPreferences( Context context )
	{
		// Init and getStoredRegistrationId both use this private file, named after the class, so
		// they share one id.
		return context.getSharedPreferences( PushNotification.class.getSimpleName(), Context.MODE_PRIVATE );
	}
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		CharSequence title = context.getApplicationInfo().loadLabel( context.getPackageManager() );
		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		// Creating a channel with an id that already exists adds no second channel, so this can
		// run on every message.
		manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT ) );
		
		// The intent only starts the main activity; the message itself is not passed on.
		PendingIntent contentIntent = PendingIntent.getActivity( context, 0, new Intent( context, GCMDefine.MAIN_ACTIVITY_CLASS ), PendingIntent.FLAG_IMMUTABLE );
		Notification notification = new Notification.Builder( context, CHANNEL_ID )
			.setSmallIcon( android.R.drawable.stat_notify_chat )
			.setContentTitle( title )
			.setContentText( intent.getStringExtra( "message" ) )
			.setContentIntent( contentIntent )
			.setAutoCancel( true )
			.build();
		// Because the id is fixed, each new message replaces the previous notification instead of
		// adding another.
		manager.notify( 1, notification );
	}
}
