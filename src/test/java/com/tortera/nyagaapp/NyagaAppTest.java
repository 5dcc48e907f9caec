/*
 * Runs NyagaApp under Robolectric and checks its behaviour from outside. Each test launches the
 * activity, usually places the web view with display, then drives the WebViewClient, dialogs,
 * intents and keys directly and reads results from shadows, private fields and logs. Registration
 * runs on a background thread, so tests that need the push id poll for it. Start reuses launch and
 * registrationId.
 */
package com.tortera.nyagaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class NyagaAppTest
{
	/**
	 * The white list admits the test portal host. The black list entry matches the logout page
	 * used in otherLinksAskBeforeOpeningTheBrowser.
	 */
	static final String[] WHITE = { "portal.example" }, BLACK = { "logout" };
	static final String TOP = "https://portal.example/top.htm", WORLD_LIST = "https://portal.example/world_list.htm";
	static final String DEEP_LINK = "nyagaapp://open?rootURL=https://portal.example/login.htm?a=1&url=news.htm";
	
	/**
	 * A null deep link gives a launcher start; anything else arrives as an ACTION_VIEW intent.
	 * setup() runs the activity through create, start and resume, so the returned activity is
	 * live.
	 */
	static ActivityController<NyagaApp> launch( String deepLink )
	{
		Intent intent = deepLink != null ? new Intent( Intent.ACTION_VIEW, Uri.parse( deepLink ) )
			: new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER );
		return Robolectric.buildActivity( NyagaApp.class, intent ).setup();
	}
	
	/**
	 * Places the web view at left margin 10 and top margin 20, sized 300 by 400, then reads the
	 * private field by reflection.
	 */
	static WebView display( NyagaApp app, String[] whiteList, String[] blackList )
	{
		app.displayWebView( 10, 20, 300, 400, whiteList, blackList );
		return ReflectionHelpers.getField( app, "m_webView" );
	}
	
	/**
	 * Calls the client directly, as a tap in the page would. True means the app took the URL over;
	 * false lets the web view load it.
	 */
	static boolean follow( WebView webView, String url )
	{
		return shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, url );
	}
	
	/**
	 * Gives null when nothing has been loaded into that view yet.
	 */
	static String loaded( WebView webView )
	{
		return shadowOf( webView ).getLastLoadedUrl();
	}
	
	static void click( int button )
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
		// Idling the main looper runs whatever the button posted before the test asserts.
		shadowOf( android.os.Looper.getMainLooper() ).idle();
	}
	
	static CharSequence alertTitle()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Robolectric clears the latest dialog between tests, so null means no dialog has been
		// shown in this test.
		return dialog == null ? null : shadowOf( dialog ).getTitle();
	}
	
	static String lastLog( String tag )
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( tag );
		// Expects at least one entry for the tag; an empty list would fail on index -1.
		return logs.get( logs.size() - 1 ).msg;
	}
	
	static String registrationId( Context context ) throws InterruptedException
	{
		// Polls up to 100 times, 50 ms apart, so it waits about 5 seconds at most and returns an
		// empty string if no id was stored by then.
		for ( int i = 0; i < 100 && new PushNotification().getStoredRegistrationId( context ).isEmpty(); i++ ) Thread.sleep( 50 );
		return new PushNotification().getStoredRegistrationId( context );
	}
	
	@Test
	public void launchLaysWebLayoutOverStencilGlView()
	{
		ViewGroup content = launch( null ).get().findViewById( android.R.id.content );
		// The content view's first child is the GL view. Its config chooser must ask for an 8-bit
		// stencil buffer.
		Object chooser = ReflectionHelpers.getField( (Cocos2dxGLSurfaceView) content.getChildAt( 0 ), "mEGLConfigChooser" );
		assertEquals( 8, (int) ReflectionHelpers.getField( chooser, "mStencilSize" ) );
		assertTrue( content.getChildAt( 1 ) instanceof LinearLayout );
		assertTrue( lastLog( "debug" ).contains( "hardware acceleration" ) );
	}
	
	@Test
	public void displayWebViewPlacesTransparentScriptedWebView()
	{
		WebView webView = display( launch( null ).get(), WHITE, BLACK );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		// The web view's margins and size must be exactly the four values passed to
		// displayWebView.
		assertArrayEquals( new int[] { 10, 20, 300, 400 }, new int[] { params.leftMargin, params.topMargin, params.width, params.height } );
		// A background colour of 0 is fully transparent, so the GL view behind shows through.
		assertEquals( 0, shadowOf( webView ).getBackgroundColor() );
		WebSettings settings = webView.getSettings();
		assertTrue( settings.getJavaScriptEnabled() );
		assertEquals( WebSettings.LOAD_NO_CACHE, settings.getCacheMode() );
		assertTrue( settings.getUserAgentString().endsWith( " nyagaapp/android.v.1.0" ) );
	}
	
	@Test
	public void updateURLLoadsTheUrl()
	{
		NyagaApp app = launch( null ).get();
		WebView webView = display( app, WHITE, BLACK );
		app.updateURL( TOP );
		assertEquals( TOP, loaded( webView ) );
	}
	
	@Test
	public void whiteListedLinkStaysInTheApp()
	{
		// A white-listed URL returns false and the web view loads it itself; no dialog appears.
		assertFalse( follow( display( launch( null ).get(), WHITE, BLACK ), TOP ) );
		assertNull( alertTitle() );
	}
	
	@Test
	public void noNetworkOrEmptyListShowsConnectionError()
	{
		NyagaApp app = launch( null ).get();
		// An empty black list sends even a white-listed link to the connection error dialog.
		assertTrue( follow( display( app, WHITE, new String[ 0 ] ), TOP ) );
		assertEquals( "接続エラー", alertTitle() );
		// The reset clears the first dialog, so the second assertion sees a new one.
		ShadowAlertDialog.reset();
		// With no active network, the same error is expected even with both lists set.
		shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		assertTrue( follow( display( app, WHITE, BLACK ), TOP ) );
		assertEquals( "接続エラー", alertTitle() );
	}
	
	@Test
	public void otherLinksAskBeforeOpeningTheBrowser()
	{
		NyagaApp app = launch( null ).get();
		WebView webView = display( app, WHITE, BLACK );
		// The URL matches the black list entry, and the app answers with a dialog whose title is
		// empty.
		assertTrue( follow( webView, "https://portal.example/logout.htm" ) );
		assertEquals( "", alertTitle() );
		
		String login = "https://login.example/MyGCEasyLogin";
		// For this login URL, the browser is expected to receive it with ?applicationId= and the
		// app's id appended.
		String expected = login + "?applicationId=" + app.getApplicationID();
		// Registering a resolver lets the started ACTION_VIEW intent resolve to a browser activity
		// in the shadow package manager.
		shadowOf( app.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( expected ) ),
			ShadowResolveInfo.newResolveInfo( "browser", "org.example.browser", "org.example.browser.Browser" ) );
		assertTrue( follow( webView, login ) );
		// Cancelling must start nothing; confirming starts the browser with the expected URL.
		click( AlertDialog.BUTTON_NEGATIVE );
		assertNull( shadowOf( app ).getNextStartedActivity() );
		assertTrue( follow( webView, login ) );
		click( AlertDialog.BUTTON_POSITIVE );
		assertEquals( expected, shadowOf( app ).getNextStartedActivity().getDataString() );
	}
	
	@Test
	public void worldListLinkGetsThePushToken() throws Exception
	{
		NyagaApp app = launch( null ).get();
		String token = registrationId( app );
		WebView webView = display( app, WHITE, BLACK );
		assertTrue( follow( webView, WORLD_LIST ) );
		// The token is appended in encoded form. With no query it takes %3F; after the encoded
		// query %3Fworld%3D2 it takes %26. A URL that already carries push_token is returned false
		// and loaded as it is.
		assertEquals( WORLD_LIST + "%3Fpush_token%3D" + token, loaded( webView ) );
		assertTrue( follow( webView, WORLD_LIST + "%3Fworld%3D2" ) );
		assertEquals( WORLD_LIST + "%3Fworld%3D2%26push_token%3D" + token, loaded( webView ) );
		assertFalse( follow( webView, WORLD_LIST + "%3Fpush_token%3Dold" ) );
	}
	
	@Test
	public void spinnerShowsForWorldListAndFinishedPageDropsMenu()
	{
		WebView webView = display( launch( null ).get(), WHITE, BLACK );
		WebViewClient client = shadowOf( webView ).getWebViewClient();
		client.onPageStarted( webView, TOP, null );
		// An ordinary page starts with no dialog. Only the world list start shows the spinner, and
		// its finish dismisses it.
		assertNull( ShadowDialog.getLatestDialog() );
		client.onPageStarted( webView, WORLD_LIST, null );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		client.onPageFinished( webView, WORLD_LIST );
		assertFalse( ShadowDialog.getLatestDialog().isShowing() );
		// The finished page gets a script that removes the #mygc-menu element, and the first-page
		// flag is cleared.
		assertTrue( loaded( webView ).contains( "jQuery('#mygc-menu').remove()" ) );
		assertFalse( NyagaApp.getLoadingFirstPage() );
	}
	
	@Test
	public void loadErrorAlertsAndSslErrorCancels()
	{
		WebView webView = display( launch( null ).get(), WHITE, BLACK );
		WebViewClient client = shadowOf( webView ).getWebViewClient();
		client.onReceivedError( webView, WebViewClient.ERROR_CONNECT, "offline", "about:blank" );
		// An error for about:blank is ignored; only errors for a real URL raise the connection
		// dialog.
		assertNull( alertTitle() );
		client.onReceivedError( webView, WebViewClient.ERROR_CONNECT, "offline", TOP );
		assertEquals( "接続エラー", alertTitle() );
		// Built without a constructor. The test passes a null SslError and expects the handler
		// cancelled.
		SslErrorHandler handler = Shadow.newInstanceOf( SslErrorHandler.class );
		client.onReceivedSslError( webView, handler, null );
		assertTrue( shadowOf( handler ).wasCancelCalled() );
	}
	
	@Test
	public void nyagaappDeepLinkWaitsForTheWebView()
	{
		NyagaApp app = launch( DEEP_LINK ).get();
		WebView webView = display( app, WHITE, BLACK );
		app.updateURL( TOP );
		assertEquals( "https://portal.example/login.htm?a=1&url=news.htm", loaded( webView ) );
		
		// If there is no rootURL, or rootURL is on a host outside the white list, the deep link is
		// ignored and updateURL loads TOP.
		for ( String deepLink : new String[] { "nyagaapp://open?url=news.htm", "nyagaapp://open?rootURL=https://other.example/x?a=1&url=news.htm" } )
		{
			app = launch( deepLink ).get();
			webView = display( app, WHITE, BLACK );
			app.updateURL( TOP );
			assertEquals( TOP, loaded( webView ) );
		}
		
		ActivityController<NyagaApp> controller = launch( null );
		webView = display( controller.get(), WHITE, BLACK );
		// A deep link arriving while running, whose host merely begins with the white-listed name,
		// is not accepted; nothing is loaded.
		controller.pause().newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "nyagaapp://open?rootURL=https://portal.example.other.example/&url=news.htm" ) ) ).resume();
		assertNull( loaded( webView ) );
	}
	
	@Test
	public void mygcDeepLinkOpensAppchecker()
	{
		ActivityController<NyagaApp> controller = launch( null );
		NyagaApp app = controller.get();
		WebView webView = display( app, WHITE, BLACK );
		controller.pause().newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "mygc://login?token=abc" ) ) ).resume();
		// Production is expected only when the environment variable is 5; anything else, including
		// unset, expects the staging portal.
		String portal = "5".equals( System.getenv( "NYAGAAPP_APPLICATION_ID" ) ) ? "https://portal.example/" : "https://staging.portal.example/";
		assertEquals( portal + "appchecker?token=abc&applicationId=" + app.getApplicationID() + "&appType=android", loaded( webView ) );
		app.updateURL( TOP );
		// A later pause and resume must not apply the login link again, so TOP stays loaded.
		controller.pause().resume();
		assertEquals( TOP, loaded( webView ) );
	}
	
	@Test
	@SuppressWarnings( "unchecked" )
	public void beginRequestHandsScrapedPageToTheGame()
	{
		NyagaApp app = launch( null ).get();
		app.beginRequest( TOP, "document.body.innerHTML", 7 );
		// Each request gets its own web view, kept under its request id until endRequest.
		Map<Integer, WebView> requests = ReflectionHelpers.getField( app, "m_RequestHandlerMap" );
		WebView request = requests.get( 7 );
		assertEquals( TOP, loaded( request ) );
		shadowOf( request ).getWebViewClient().onPageFinished( request, TOP );
		// Once the page finishes, the script is run through the HTMLOUT interface with a null
		// error. What it returns reaches the game, which the test reads back from the cocos2dcpp
		// log.
		assertEquals( "javascript:HTMLOUT.processHTML( null, document.body.innerHTML);", loaded( request ) );
		( (JavaScriptInterface) shadowOf( request ).getJavascriptInterface( "HTMLOUT" ) ).processHTML( null, "<p>world 2</p>" );
		assertEquals( "id=7 err=null html=<p>world 2</p>", lastLog( "cocos2dcpp" ) );
		app.endRequest( 7 );
		assertTrue( shadowOf( request ).wasDestroyCalled() );
		// endRequest destroys the view and drops it from the map, leaving no request behind.
		assertTrue( requests.isEmpty() );
	}
	
	@Test
	public void requestErrorsReachTheGameOrReload()
	{
		NyagaApp app = launch( null ).get();
		app.beginRequest( TOP, "document.title", 8 );
		WebView request = ReflectionHelpers.<Map<Integer, WebView>>getField( app, "m_RequestHandlerMap" ).get( 8 );
		shadowOf( request ).getWebViewClient().onReceivedError( request, WebViewClient.ERROR_CONNECT, "offline", TOP );
		// A load error reaches the game as a JSON message carrying errorCode 3.
		assertTrue( lastLog( "cocos2dcpp" ).contains( "\"errorCode\" : \"3\"" ) );
		
		ConsoleMessage uncaught = new ConsoleMessage( "Uncaught TypeError", TOP, 1, ConsoleMessage.MessageLevel.ERROR );
		shadowOf( request ).getWebChromeClient().onConsoleMessage( uncaught );
		// An uncaught script error before the document is ready causes one reload. After
		// documentReady reports complete, the same error goes to the game with errorCode 1
		// instead.
		assertEquals( 1, shadowOf( request ).getReloadInvocations() );
		( (JavaScriptInterface) shadowOf( request ).getJavascriptInterface( "HTMLOUT" ) ).documentReady( "complete" );
		shadowOf( request ).getWebChromeClient().onConsoleMessage( uncaught );
		assertTrue( lastLog( "cocos2dcpp" ).contains( "\"errorCode\" : \"1\"" ) );
	}
	
	@Test
	public void hideShowAndRemoveWebView()
	{
		NyagaApp app = launch( null ).get();
		WebView webView = display( app, WHITE, BLACK );
		ViewGroup layout = (ViewGroup) webView.getParent();
		app.hideWebView();
		// Hiding and showing act on the web view's parent layout, not on the web view.
		assertEquals( View.INVISIBLE, layout.getVisibility() );
		app.showWebView();
		assertEquals( View.VISIBLE, layout.getVisibility() );
		app.removeWebView();
		// Removal empties the layout and destroys the web view.
		assertEquals( 0, layout.getChildCount() );
		assertTrue( shadowOf( webView ).wasDestroyCalled() );
	}
	
	@Test
	public void backKeyGoesBackWhenItCanElseLeaves()
	{
		NyagaApp app = launch( null ).get();
		WebView webView = display( app, WHITE, BLACK );
		shadowOf( webView ).pushEntryToHistory( TOP );
		shadowOf( webView ).pushEntryToHistory( WORLD_LIST );
		// With two history entries, back goes back one page and the key is consumed; other keys
		// are not.
		assertTrue( app.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) );
		assertEquals( 1, shadowOf( webView ).getGoBackInvocations() );
		assertFalse( app.onKeyDown( KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP ) ) );
		
		// After that one step there is no earlier page, so a full back press, down then up,
		// finishes the activity.
		app.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		app.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
		assertTrue( app.isFinishing() );
	}
	
	@Test
	public void recreateLoadsTheSavedUrlOnceAndKeepsTheIntentHandled()
	{
		ActivityController<NyagaApp> controller = launch( DEEP_LINK );
		display( controller.get(), WHITE, BLACK );
		controller.get().updateURL( TOP );
		controller.get().updateURL( WORLD_LIST );
		// Recreation keeps the last URL. The new activity's first updateURL loads WORLD_LIST in
		// place of TOP, and the deep link is not applied again; the next updateURL loads TOP as
		// usual.
		NyagaApp app = controller.recreate().get();
		WebView webView = display( app, WHITE, BLACK );
		app.updateURL( TOP );
		assertEquals( WORLD_LIST, loaded( webView ) );
		app.updateURL( TOP );
		assertEquals( TOP, loaded( webView ) );
	}
	
	@Test
	public void launchStoresOneRegistrationId() throws Exception
	{
		NyagaApp app = launch( null ).get();
		String id = registrationId( app );
		assertTrue( id.startsWith( GCMDefine.SENDER_ID ) );
		// A second launch finds the stored id and must not replace it; the sleep gives any stray
		// registration thread time to show up.
		launch( null );
		Thread.sleep( 200 );
		assertEquals( id, new PushNotification().getStoredRegistrationId( app ) );
	}
	
	@Test
	public void gcmMessageShowsNotificationOpeningTheGame()
	{
		NyagaApp app = launch( null ).get();
		// The broadcast matches the push receive action, the app's category and package, and the
		// message permission, so the receiver gets it.
		app.sendBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).addCategory( "com.tortera.nyagaapp" )
			.setPackage( "com.tortera.nyagaapp" ).putExtra( "message", "World 3 opens" ), Manifest.permission.C2D_MESSAGE );
		// Idling delivers the broadcast, so the notification exists before it is read.
		shadowOf( app.getMainLooper() ).idle();
		Notification notification = shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications().get( 0 );
		assertEquals( "World 3 opens", shadowOf( notification ).getContentText() );
		// The notification's tap intent must target NyagaApp.
		assertEquals( NyagaApp.class.getName(), shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );
	}
}
