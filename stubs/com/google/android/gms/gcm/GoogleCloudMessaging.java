// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is served by no registry
// and the GCM server can't be had): register issues a new registration id for the sender each time.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance( Context context )
	{
		return new GoogleCloudMessaging();
	}

	public String register( String... senderIds ) throws IOException
	{
		return String.join( ",", senderIds ) + ":" + UUID.randomUUID();
	}
}
