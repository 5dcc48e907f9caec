package com.tortera.nyagaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// The start command, not a test: mvn -q test -Dtest=Start [-Dintent=deep link] -Dx= -Dy= -Dwidth= -Dheight=
// -DwhiteList=a,b -DblackList=c -Durl= [-Dlink=URL]. It launches NyagaApp as Android would (the launcher intent,
// or the deep link), does the game's part (displayWebView, updateURL), follows -Dlink as a tap in the page
// would, and prints the app's log and what the web view then holds.
@RunWith( RobolectricTestRunner.class )
public class Start
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		NyagaApp app = NyagaAppTest.launch( System.getProperty( "intent" ) ).get();
		
		app.displayWebView( Integer.getInteger( "x", 0 ), Integer.getInteger( "y", 0 ), Integer.getInteger( "width", 480 ),
			Integer.getInteger( "height", 800 ), list( "whiteList" ), list( "blackList" ) );
		app.updateURL( System.getProperty( "url", "about:blank" ) );
		WebView webView = ReflectionHelpers.getField( app, "m_webView" );
		
		String link = System.getProperty( "link" );
		if ( link != null )
		{
			// the push token is appended once the registration id is stored
			NyagaAppTest.registrationId( app );
			shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, link );
		}
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		System.out.println( "web view url: " + webView.getUrl() );
		System.out.println( "size: " + params.width + "x" + params.height + ", margins: left " + params.leftMargin + ", top " + params.topMargin );
		System.out.println( "user agent: " + webView.getSettings().getUserAgentString() );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if ( dialog != null && dialog.isShowing() )
		{
			System.out.println( "dialog: " + shadowOf( dialog ).getTitle() + " " + shadowOf( dialog ).getMessage() );
		}
	}
	
	private static String[] list( String name )
	{
		String value = System.getProperty( name, "" );
		return value.isEmpty() ? new String[ 0 ] : value.split( "," );
	}
}
