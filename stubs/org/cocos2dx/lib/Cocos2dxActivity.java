// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine's Java side is served by no registry):
// like the engine, onCreate makes the GL view from onCreateView() the content view. No renderer.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( onCreateView() );
	}

	public Cocos2dxGLSurfaceView onCreateView()
	{
		return new Cocos2dxGLSurfaceView( this );
	}
}
