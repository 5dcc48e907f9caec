/*
 * Runs a Cocos2d-x activity with a web view laid over the game and hidden per-request web views.
 * Native code drives it through displayWebView, updateURL, beginRequest, endRequest and the show,
 * hide and remove calls, each of which posts its work to the UI thread. onResume turns a deep-link
 * intent into a URL and either loads it or parks it in m_szLastURL until a web view exists;
 * onSaveInstanceState and onCreate carry that URL and processedIntent across recreation. Request
 * web views sit in m_RequestHandlerMap by id, load a page, run the caller's script and return the
 * result through JavaScriptInterface until endRequest destroys them.
 */
package com.tortera.nyagaapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class NyagaApp extends Cocos2dxActivity
{
	/**
	 * Chooses which user-agent suffix displayWebView appends.
	 */
	static final boolean AMAZON_VERSION=false;
	/**
	 * The package versionName follows the suffix, so version 1.2 gives " nyagaapp/android.v.1.2"
	 * after the default agent.
	 */
	static final String NYAGAAPP_USER_AGENT = " nyagaapp/android.v.";
	static final String NYAGAAPP_AMAZON_USER_AGENT = " nyagaapp/amazon.v.";
	static final String STATE_LAST_URL = "szLastURL";
	static final String PROCESSED_INTENT = "processedIntent";
	/**
	 * URL waiting for the web view: set from saved state or from a deep link when m_webView is
	 * null, and loaded then cleared by updateURL.
	 */
	private String m_szLastURL;
	/**
	 * Last created instance; used as the context for web views and dialogs and handed to native
	 * code by getJavaActivity.
	 */
	public static Activity actInstance;
	
	private LinearLayout m_webLayout;
	private WebView      m_webView;
	/**
	 * Host list used by isWhiteListed; null until displayWebView runs, so before then
	 * isWhiteListed returns false.
	 */
	private String[]     m_whiteList;
	private PushNotification m_pushNotification;
	private ProgressDialog loadingSpinner;
	
	/**
	 * Request id to hidden WebView; read and changed only in UI-thread runnables and in onDestroy.
	 */
	private Map<Integer, WebView> 		m_RequestHandlerMap			= new HashMap<Integer, WebView>();	
	/**
	 * Set once the current ACTION_VIEW intent has produced a URL, so later resumes don't load it
	 * again; reset before the browser is opened and saved across recreation.
	 */
	private boolean processedIntent = false;
	
	/**
	 * Implemented in the native library loaded by the static block below.
	 */
	public native int   getApplicationID();
	
	static 
	{
        // Must run before any native method here or in JavaScriptInterface is called.
        System.loadLibrary("cocos2dcpp");
    }
 
    @SuppressLint("NewApi")
	@Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Push setup is run again on every resume, with actInstance as the context.
    	if ( m_pushNotification == null ) m_pushNotification = new PushNotification();
		   if ( m_pushNotification != null ) m_pushNotification.Init( NyagaApp.actInstance );
		  			   
    	// onNewIntent stores each new intent with setIntent, so a link that arrives while the
    	// activity runs is read here.
    	Intent intent = getIntent();   	
		
    	if ( intent != null )
		{
			String action = intent.getAction(); 
			if ( action != null && action.equals( Intent.ACTION_VIEW ) )
			{
				Uri data = intent.getData();			
				
				if ( data != null && !this.processedIntent )
				{									
					String scheme = intent.getScheme();	
					if ( scheme.contains( "nyagaapp" ) )
					{
						String rootURL = data.getQueryParameter( "rootURL" );
						Log.d( "onResume", "query rootURL: " + rootURL );
						
						String nextURL = data.getQueryParameter( "url" );			
						Log.d( "onResume", "query url: " + nextURL );	
												
						// a root URL that waits for the web view is checked against the white list in updateURL
						if ( rootURL != null && nextURL != null && ( this.m_webView == null || isWhiteListed( rootURL ) ) )
						{
							String fullURL = rootURL + "&url=" + nextURL;
							Log.d( "onResume", "full URL: " + fullURL );						
														
							if ( this.m_webView != null )
							{
								// The saved URL must be cleared, or updateURL would load it in
								// place of the link.
								if ( this.m_szLastURL != null ) 
								{
									Log.d( "onResume", "clear saved url to load full URL: " + this.m_szLastURL );
									this.m_szLastURL = null;
								}
								
								// full URL
								Log.d( "onResume", "update webview url" );
								this.updateURL( fullURL );						
								this.processedIntent = true;
							}
							else
							{
								Log.d( "OnResume", "webview is null, loading of url is postponed till webview is recreated." );
								// Parked for updateURL, which loads it only if its host passes
								// isWhiteListed at that time.
								m_szLastURL = fullURL;						
								this.processedIntent = true;
							}
						}
						else
						{
							Log.d( "OnResume", "no white listed root URL" );
						}	
					}
					else if ( scheme.contains( "mygc" ) )
					{
						// For a mygc link the whole query string is forwarded to a discovery page
						// with the application id and type added.
						String query = data.getQuery();
						
						String url;
						int applicationId = getApplicationID();
						
						// Id 5 selects the second address and any other id the first; query "a=b"
						// with id 3 gives the first address plus
						// "a=b&applicationId=3&appType=android".
						if ( applicationId != 5 )
						{
							String discoveryURL = "https://staging.portal.example/appchecker?";
							url = discoveryURL + query;
							url = url.concat( "&applicationId=" + applicationId ).concat( "&appType=android" );
						}
						else
						{
							String discoveryURL = "https://portal.example/appchecker?";
							url = discoveryURL + query;
							url = url.concat( "&applicationId=" + applicationId ).concat( "&appType=android" );
						}
						
						if ( this.m_webView != null )
						{
							if ( this.m_szLastURL != null ) 
							{
								Log.d( "onResume", "clear saved url to load full URL: " + this.m_szLastURL );
								this.m_szLastURL = null;
							}
							
							this.updateURL( url );						
							this.processedIntent = true;
						}
						else
						{
							Log.d( "OnResume", "webview is null, loading of url is postponed till webview is recreated." );
							m_szLastURL = url;						
							this.processedIntent = true;
						}
					}
				}
			}			
		}
    }
    
    @Override 
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onStop()
    {    	
    	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {    	
    	super.onDestroy();	
    	// The main view leaves the layout before it is destroyed; each request view is stopped,
    	// destroyed and the map emptied, so a later endRequest finds no entry.
    	if ( this.m_webView != null )
    	{
    		this.m_webLayout.removeView( m_webView );
			m_webView.destroy();
    	}
    	
		for ( WebView requestHandler : m_RequestHandlerMap.values() )
		{
			requestHandler.stopLoading();
			requestHandler.destroy();
		}
		m_RequestHandlerMap.clear();
		
		m_webView = null;    			
		m_webLayout = null;   
		
		this.m_szLastURL = null;
    }
    
    
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState )
    {
    	super.onSaveInstanceState( savedInstanceState );
    	// Both keys are written only while a web view exists; otherwise onCreate reads back null
    	// and false.
    	if ( this.m_webView != null )
    	{
    		// save the current URL
    		savedInstanceState.putString( STATE_LAST_URL, m_webView.getUrl() );
    		savedInstanceState.putBoolean( PROCESSED_INTENT, processedIntent );
    		Log.d( "Debug", "saved szLastURL: " + m_webView.getUrl() );
    	}
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) 
    {    	    	
    	super.onRestoreInstanceState( savedInstanceState );
    }
    
    @Override
    public void onNewIntent( Intent intent )
    {
    	super.onNewIntent( intent );    	
    	// onResume follows onNewIntent, so storing the intent here lets onResume handle the new
    	// link.
    	setIntent( intent );    	
    	Log.d( "onNewIntent", "Set new intent" );
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Created hidden; onPageStarted shows it for world_list.htm pages and onPageFinished
        // dismisses it.
        loadingSpinner = new ProgressDialog(this);
        loadingSpinner.setTitle("通信中");
        loadingSpinner.setMessage("にゃうろーでぃんぐ。。。");
        loadingSpinner.dismiss();
        
        actInstance = this;
        // The layout is added over the GL view, and every web view goes into it, so hiding it
        // hides them.
        m_webLayout         = new LinearLayout( this );
        actInstance.addContentView(m_webLayout,   new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT   ));
        
        this.m_szLastURL = null;
        
        m_pushNotification = new PushNotification();
		if ( m_pushNotification != null ) m_pushNotification.Init( NyagaApp.actInstance );
		
		// Restores the URL and flag written by onSaveInstanceState; a link already handled before
		// recreation is not handled again.
		if ( savedInstanceState != null )
    	{
    		m_szLastURL = savedInstanceState.getString( STATE_LAST_URL );
    		processedIntent = savedInstanceState.getBoolean( PROCESSED_INTENT );
    		Log.d( "OnCreate", "Read back saved url");    		
    	}
		
		// The result is only logged.
		if ( hasHardwareAcceleration( this ) )
		{
			Log.d( "debug", "support hardware acceleration");
		}
		else
			Log.d( "debug", "no hardware acceleration");
			
    }
       
  
    @Override
    public  Cocos2dxGLSurfaceView onCreateView() 
    {
        // The chooser asks for 5-6-5 red, green and blue bits, no alpha, a 16-bit depth buffer and
        // an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // NyagaApp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
    
    public static Object getJavaActivity()
    {
    	return actInstance;
    }
    
    /**
     * True until any page in the main web view finishes loading; native code reads it through the
     * getter.
     */
    private static boolean bLoadingFirstPage = true;
    public static boolean getLoadingFirstPage() 
    {
    	return bLoadingFirstPage;
    }
    
	/**
	 * Creates a new main WebView, adds it to m_webLayout at the given margins and size, and
	 * installs the navigation rules. whiteList serves both the host test in isWhiteListed and the
	 * substring test below; blackList only the substring test.
	 */
	public void displayWebView( final int x, final int y, final int width, final int height, final String[] whiteList, final String[] blackList ) 
	{		
		this.runOnUiThread( new Runnable() {
			public void run() {	
			    m_webView           = new WebView( actInstance );				      
			    m_whiteList         = whiteList;
			     			
		        // A tap gives the view focus; returning false lets the web view still handle the
		        // touch.
		        m_webView.setOnTouchListener( new View.OnTouchListener() 
		        {
		            @Override
		            public boolean onTouch(View v, MotionEvent event)
		            {
		                switch (event.getAction())
		                {
		                case MotionEvent.ACTION_DOWN:
		                case MotionEvent.ACTION_UP:
		                    if (!v.hasFocus())
		                    {
		                        v.requestFocus();
		                    }
		                    break;
		                }

		                return false;
		            }
		        });  
				final WebSettings webSettings = m_webView.getSettings();
				
				String szUserAgent = webSettings.getUserAgentString();
				try
				{
				  webSettings.setUserAgentString( szUserAgent + ( AMAZON_VERSION ? NYAGAAPP_AMAZON_USER_AGENT : NYAGAAPP_USER_AGENT ) + getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName );				  
				}
				catch (PackageManager.NameNotFoundException e)
				{					
					e.printStackTrace();
				}
				
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				// Pages are always fetched from the network, not the cache.
				webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
				
								
				m_webLayout.addView( m_webView );
						    
				// The params are LinearLayout ones only because the view was just added to
				// m_webLayout; addView must come first.
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
				linearParams.leftMargin  = x; 
				linearParams.topMargin   = y; 
				linearParams.width = width;			
				linearParams.height = height;			
				
				m_webView.setLayoutParams( linearParams );
				// Transparent so the game scene shows through empty parts of the page.
				m_webView.setBackgroundColor( Color.TRANSPARENT );
				
				m_webView.setVerticalScrollBarEnabled( false );				
								
				m_webView.setWebChromeClient( new WebChromeClient()
				{
					// Returning true marks console messages handled, so none are logged.
					@Override
		            public boolean onConsoleMessage( ConsoleMessage cm )
		            {
		                return true;
		            }
				});	
				
				m_webView.setWebViewClient( new WebViewClient()
				{
					@Override				
					public boolean shouldOverrideUrlLoading( WebView view, String url ) 
					{			
						// With no connected network or an empty white or black list, every
						// navigation is blocked behind the error alert.
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				    	
						if ( activeNetworkInfo == null || !activeNetworkInfo.isConnected() || whiteList.length == 0 || blackList.length == 0 )
						{
							popConnectionErrorAlert();
				    		return true;
						}
						     			
						boolean bExternalURL = true;
						
						// urls not matching the white list are treated as external
						for ( int i = 0; i < whiteList.length; i++ )
						{
							// A substring test on the whole URL, unlike the host test in
							// isWhiteListed.
							if ( url.contains( whiteList[ i ] ) )
							{
								bExternalURL = false;
								break;							
							}
						}
					
						if ( !bExternalURL )
						{	
							// if url in blacklist, consider external url
							for ( int i = 0; i < blackList.length; i++ )
							{
								if ( url.contains( blackList[ i ] ) )
								{
									bExternalURL = true;
									break;
								}
							}
													
							// append push token to custom command for push notification
							if ( url.contains("world_list.htm") && !url.contains("push_token"))
							{							
								StringBuilder newRequest = new StringBuilder( url );
								
								String encodedChar;
								// If the URL already has an encoded '?', the token goes after an
								// encoded '&'; ".../world_list.htm" with token T becomes
								// ".../world_list.htm%3Fpush_token%3DT".
								if( url.contains("%3F"))
								{
									encodedChar = "%26";
								}else
								{
									encodedChar = "%3F";
								}

								String pushToken = m_pushNotification.getStoredRegistrationId( getApplicationContext() );
								// Without a stored token the URL falls through and loads
								// unchanged.
								if ( pushToken != null && pushToken.length() > 0 )
								{
									newRequest.append(encodedChar);     // '&' or '?'
									newRequest.append( "push_token%3D" );
									newRequest.append( pushToken );
									view.loadUrl( newRequest.toString() );
									
									return true; // load the new request instead
								}
							}
						}
						
						if ( bExternalURL )
						{					
							// A MyGCEasyLogin URL gets "?applicationId=" and the native id added
							// before the browser opens it.
							final String toExternalURL = url.contains( "MyGCEasyLogin" )
									? url.concat( "?applicationId=" + getApplicationID() ) : url;
							
							AlertDialog.Builder dialog = new AlertDialog.Builder( actInstance );
							dialog.setMessage("外部ページへと移動しますブラウザを開いてもよろしいですか?").setTitle("");
							dialog.setNegativeButton( "中止", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							dialog.setPositiveButton( "決定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									Log.d("NyagaApp", "Redirecting to external URL: " + toExternalURL );
									Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( toExternalURL ) );										
									// If no app can handle the URL, the dialog closes with nothing
									// opened.
									if ( browserIntent.resolveActivity( getPackageManager() ) != null ) 
									{
										// Reset so a link that comes back from the browser is
										// handled again in onResume.
										processedIntent = false;
										startActivity( browserIntent );            			

									}
								}
							});				

							dialog.show();
							
							return true; // stop override url loading							
						}
						
						// False lets the web view load a white-listed, non-black-listed URL
						// itself.
						return false;
					}				
					@Override
					 public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
					{
						Log.d( "onReceivedError", "onReceivedError" );
						
						// Errors from about:blank pages raise no alert; a null failing URL always
						// does.
						if ( failingUrl != null )
						{
							// errors from about:blank are ignored
							if ( !failingUrl.contains( "about:blank" ) ) popConnectionErrorAlert();
						}
						else
						{
							popConnectionErrorAlert();
						}
						
						
					}
					
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
					{
						Log.d( "onReceivedSSLError", "onReceivedSSLError" );
						// Any SSL error cancels the load.
						handler.cancel();				
					}
					
					public void onPageStarted( WebView view, String url, Bitmap favicon )
					{					    				
						Log.d("NyagaApp", url);
						if ( loadingSpinner != null && url.contains("world_list.htm") )
						{
							loadingSpinner.show();
						}
						
					}
					
					public void onPageFinished( WebView view, String url )
					{						
						// Any finished page ends the first-page state.
						bLoadingFirstPage = false;
						if ( loadingSpinner != null ) { loadingSpinner.dismiss(); }
						view.getSettings().setJavaScriptEnabled( true );
						
						// Removes the br just before the element with id mygc-menu, then the
						// element; the br must go first because it is found relative to the
						// element.
						view.loadUrl( "javascript: if(typeof jQuery != 'undefined') {jQuery('#mygc-menu').prevAll('br').first().remove()} " );
						view.loadUrl( "javascript: if(typeof jQuery != 'undefined') {jQuery('#mygc-menu').remove()} " );
					}
				});												
			}
		});
	}
	
	/**
	 * Checks the window flag first and falls back to the activity's manifest flag; a lookup
	 * failure leaves the result false.
	 */
	public static boolean hasHardwareAcceleration( Activity activity )
    {
        boolean hardwareAccelerated = false;
        
        final Window window = activity.getWindow();
        if ( window != null && ( window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ) != 0 )
        {
            hardwareAccelerated = true;
        }
        else
        {
            try
            {
                final ActivityInfo activityInfo = activity.getPackageManager()
                        .getActivityInfo( activity.getComponentName(), 0 );

                if ( ( activityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED ) != 0 )
                {
                    hardwareAccelerated = true;
                }
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                Log.e( "Chrome", "getActivityInfo(self) should not fail" );
            }
        }

        return hardwareAccelerated;
    }
		
	/**
	 * A parked URL wins if its host is white-listed; either way the parked URL is cleared. With no
	 * web view nothing is loaded and m_szLastURL is kept.
	 */
	public void updateURL( final String url )
    {	
    	runOnUiThread( new Runnable() 
    	{
			public void run()
			{	
				if ( m_webView == null ) return;
				
				if ( m_szLastURL != null && isWhiteListed( m_szLastURL ) )
				{
					// use saved url in case there was a switching of apps
					m_webView.loadUrl( m_szLastURL );
					m_szLastURL = null;
				}
				else
				{
					// new url; a saved url off the white list is dropped
	    			m_webView.loadUrl( url );
	    			m_szLastURL = null;
	    		}
			}
    	});
    }
	
	/**
	 * Host match is exact or by subdomain: entry "example.com" matches "example.com" and
	 * "a.example.com" but not "badexample.com". A URL with no host never matches.
	 */
	private boolean isWhiteListed( String url )
	{
		String host = Uri.parse( url ).getHost();
		for ( int i = 0; m_whiteList != null && host != null && i < m_whiteList.length; i++ )
		{
			if ( host.equals( m_whiteList[ i ] ) || host.endsWith( "." + m_whiteList[ i ] ) ) return true;
		}
		return false;
	}
        
	/**
	 * Opens url in a hidden WebView that is never added to the layout, then evaluates
	 * szDomDocumentData in the page and returns it through the native callback with this id. An id
	 * already in the map has its entry replaced.
	 */
	public void beginRequest( String url, String szDomDocumentData, int id )
    {    	
    	runOnUiThread( new Runnable() 
    	{
			public void run()
			{				
		    	WebView requestHandler = new WebView( actInstance );		    		
		    	m_RequestHandlerMap.put( id, requestHandler );
		    	
		    	final WebSettings webSettings = requestHandler.getSettings();
		    	webSettings.setJavaScriptEnabled(true);
		    	webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		    	
		    	final JavaScriptInterface jsInterface = new JavaScriptInterface (NyagaApp.this, id );
		    	// Page scripts reach jsInterface as HTMLOUT; onPageFinished calls it.
		    	requestHandler.addJavascriptInterface( jsInterface, "HTMLOUT" );
				
				requestHandler.setWebChromeClient( new WebChromeClient()
		    	{
					@Override
		            public boolean onConsoleMessage( ConsoleMessage cm )
		            {
		                String errorMessage = cm.message() + " -- From line "
		                                       + cm.lineNumber() + " of "
		                                       + cm.sourceId();
						Log.d("JS NyagaApp", errorMessage );
						
						// An uncaught script error before the page reported complete reloads the
						// view; after that it is returned as an error with code "1".
						if ( cm.message() != null && cm.message().contains( "Uncaught" ) )
						{
							if ( !jsInterface.getDocumentReady() )
							{
								errorMessage = "Empty page loaded! Too many requests happened simultaneously. " + errorMessage;
								
								requestHandler.reload();
								Log.d("JS Nyaga", "reloading " + id);
							}
							else
							{
								int errorCode = 1;							
								// Gives e.g. { "error" : "msg", "errorCode" : "1", "path" : "url",
								// "jscall" : "script" }, with each string escaped by
								// JSONObject.quote.
								String jsonString = "{ \"error\" : " + JSONObject.quote( errorMessage ) + ",  \"errorCode\" : \"" + errorCode + "\",  \"path\" : " + JSONObject.quote( url ) + ",  \"jscall\" : " + JSONObject.quote( szDomDocumentData ) + " }";
								Log.d("JS NyagaApp error", "tried to load url: " + url);
								jsInterface.processHTML( jsonString, "" );
							}
													
						}
						
		                return true;
		            }
		    	});
		    	
				requestHandler.setWebViewClient(new WebViewClient()
		    	{				
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, String url)
					{
						// Every redirect and link stays inside this request view.
						return false;
					}
					
					@Override
					 public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
					{		
						// Load errors are returned with code "3" and the failing URL as path.
						int nyagaAppErrorCode = 3;
						String jsonString = "{ \"error\" : " + JSONObject.quote( "No Connection. " + description ) + ",  \"errorCode\" : \"" + nyagaAppErrorCode + "\",  \"path\" : " + JSONObject.quote( failingUrl ) + ",  \"jscall\" : " + JSONObject.quote( szDomDocumentData ) + " }";
						jsInterface.processHTML( jsonString, "" );							
					}	
					
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
					{
						Log.d( "onReceivedSSLError", "onReceivedSSLError");
						handler.cancel();				
					}
					
					@Override
		    		public void onPageFinished( WebView view, String url)
		    		{	
						// documentReady is queued before processHTML; szDomDocumentData goes in as
						// a raw script expression, so "document.title" becomes
						// HTMLOUT.processHTML( null, document.title ).
						requestHandler.loadUrl( "javascript:HTMLOUT.documentReady( document.readyState );" );	    		
						requestHandler.loadUrl( "javascript:HTMLOUT.processHTML( null, " + szDomDocumentData + ");" );	
						
						Log.e("debug", "on page finished id:" + id );
					}
		        });	 
				
				requestHandler.loadUrl( url ); 
			}
    	});
    }
    
	/**
	 * Stops, destroys and unregisters the request view for id; an unknown id is ignored.
	 */
	public void endRequest( int id )
	{
		runOnUiThread( new Runnable() {
			public void run() 
			{				
				if ( m_RequestHandlerMap.containsKey( id ) )
				{
					WebView requestHandler = m_RequestHandlerMap.get( id );					
					if ( requestHandler != null )
					{		
						requestHandler.stopLoading();								
						requestHandler.destroy();						
						m_RequestHandlerMap.remove( id );
						
						if ( m_RequestHandlerMap.isEmpty() ) Log.e( "debug", "request handler map is empty!" );						
						
						Log.e("debug", "destroyed request handler webview " + id);
					}						
				}				
			}
		});
	}
	
	public void removeWebView()
	{
		runOnUiThread( new Runnable() {
			public void run() 
			{	
				// With m_webView null, later deep links and updateURL calls park their URL instead
				// of loading it.
				if ( m_webView != null )
				{
					m_webLayout.removeView( m_webView );
					m_webView.destroy();
					m_webView = null;
				}						
			}
		});
	}
			
	
	/**
	 * Hides the whole layout; the views stay loaded and showWebView brings them back.
	 */
	public void hideWebView()
	{
		runOnUiThread( new Runnable() {
			public void run() 
			{
				m_webLayout.setVisibility( View.INVISIBLE );
			}
		});
	}
	
	
	public void showWebView()
	{
		runOnUiThread( new Runnable() {
			public void run() 
			{
				m_webLayout.setVisibility( View.VISIBLE );
			}
		});	        
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{	
		// Back first walks the main web view's history; with no history it falls to the default
		// handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && m_webView != null && m_webView.canGoBack() )
		{
			m_webView.goBack();
			return true;
		}
		
		return super.onKeyDown( keyCode, event );
	}
	
	private void popConnectionErrorAlert()
	{
		// Not cancelable, so the user must press the button to close it.
		AlertDialog.Builder dialog = new AlertDialog.Builder( actInstance );	    	
    	dialog.setMessage("サーバーに接続できません。").setTitle("接続エラー");
    	dialog.setCancelable( false );
    	dialog.setPositiveButton( "はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
            {
            	Log.d("NyagaApp", "Connection error confirmed.");
            }
        });				
    	
    	dialog.show();
	}
}
