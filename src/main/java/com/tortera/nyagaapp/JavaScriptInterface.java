/*
 * Bridges script in a request web view back to native code: processHTML forwards an error string
 * and HTML with the stored id, and documentReady records whether the page reported complete.
 */
package com.tortera.nyagaapp;

import android.webkit.JavascriptInterface;

class JavaScriptInterface 
{
	public native void nativeReturnResponse(String szData, String szHTMLOUT, int id);
	private NyagaApp _nyagaApp;
	private Integer _id;
	private boolean _documentReady;
	
	public JavaScriptInterface( NyagaApp nyagaApp, Integer id)
	{
		_nyagaApp = nyagaApp;
		_id = id;
	}
	
	@JavascriptInterface
	public void processHTML( String err, String html ) 
	{
		nativeReturnResponse( err, html, _id );
		_nyagaApp = null;
	}
	
	@JavascriptInterface
	public void documentReady( String jsResult )
	{
		_documentReady = jsResult.contains( "complete" );
	}
	
	public boolean getDocumentReady()
	{
		return _documentReady;
	}
}
